/*
 * Fetches the cards for the widget grid and publishes them to it. The tipo_id extra picks the
 * source: 0 and 1 query WSMembresiasHome with recientes false or true and a stored or
 * country-default location, and 2 queries WSMembresiasAll with the ids from TarjetaData. On
 * success the list goes into the static listItemList that GridProvider copies, DATA_FETCHED is
 * broadcast with the widget id and the service stops; then one CustomTask per card caches its
 * image and makes the widget reload.
 */
package com.renroza.appwidgets;

import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.renroza.cache.CacheData;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.interfaces.WSMembresiasHomeListener;
import com.renroza.location.MyLocationControl;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSMembresiasAll;
import com.renroza.web.WSMembresiasHome;

import java.util.ArrayList;

public class WidgetFetchService extends Service implements WSMembresiasHomeListener {

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Shared with GridProvider through this static field; each successful fetch replaces the list
	 * object rather than editing it.
	 */
	public static ArrayList<CustomCard> listItemList; 
	WSMembresiasHome ws;
	private boolean recientes;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A restart of the sticky service brings no intent, and nothing to fetch.
		if( intent == null ){
			return super.onStartCommand(intent, flags, startId);
		}
		// Without it, the previous widget id is kept.
		if( intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) ){
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
		}
		
		// Any value other than 0, 1 or 2, including the -1 default when the extra is absent,
		// starts no fetch.
		int tipo = intent.getIntExtra("tipo_id", -1);
			
		switch (tipo) {
		case 0:
			fetchDataFromWeb(false);
			break;
		case 1:
			fetchDataFromWeb(true);
			break;
		case 2:
			fetchDataAllMmb();
			break;

		default:
			break;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	private void fetchDataFromWeb(boolean recientes) {
		
		Context context = getApplicationContext();
		ws = new WSMembresiasHome(context);
		ws.setCantidad(50);
		ws.setMembresiaListener(this);
		ws.setRecientes(recientes);
		ws.setSlat( getLatitudPreference() );
		ws.setSlon( getLongitudPreference() );
		ws.execute();
		
	}
	
	private void fetchDataAllMmb() {
		
		TarjetaData tData = new TarjetaData(getApplicationContext());
		String ids = tData.querTarjetasIds();
		
		WSMembresiasAll wsMembresiasAll = new WSMembresiasAll(getBaseContext(), false);	
		wsMembresiasAll.setLastId("0");
		wsMembresiasAll.setMembresias(ids);
		
		wsMembresiasAll.setHomeListener(this);
		wsMembresiasAll.execute();
		
	}

	/**
	 * Runs on both success and error, so a finished fetch is announced and the service stopped
	 * whatever the outcome.
	 */
	private void populateWidget() {
		
		Intent widgetUpdateIntent = new Intent();  
		widgetUpdateIntent.setAction("com.renroza.loyalklip.DATA_FETCHED");  
		widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);  
		sendBroadcast(widgetUpdateIntent); 
		this.stopSelf();
	}

	/**
	 * Makes the host call onDataSetChanged on the factory behind widget_grid, so GridProvider
	 * re-copies the list.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateWidget() {
		
		AppWidgetManager widgetMng = AppWidgetManager.getInstance(getBaseContext());
		widgetMng.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid);

	}

	@Override
	public void success(ArrayList<CustomCard> lista) {
	
		// Published before the broadcast so anything reacting to DATA_FETCHED already finds the
		// new list.
		listItemList = lista;
		populateWidget();
		
		// Each task ends by notifying the widget, so a list of n cards triggers n grid reloads as
		// images arrive.
		for (CustomCard customCard : lista) {
			new CustomTask(customCard).execute(customCard.getUrl());
		}
	}

	@Override
	public void error(String errorcode, String text) {
		populateWidget();
	}
	

	
	/**
	 * A stored value is a double kept as its long bit pattern. Otherwise the user's country id is
	 * looked up in paises_ids and that index picks the default latitude: with paises_ids {5, 9}
	 * and country "9" it is entry 1, and an unmatched country falls back to entry 0.
	 */
	private double getLatitudPreference(){
				
		SharedPreferences settings = getSharedPreferences (getString(R.string.pref_name), Context.MODE_PRIVATE);
				
		String pref_name = MyLocationControl.PREF_LOCATION_LAT;
		
		if ( !settings.contains(pref_name) ) {
			
			String paises_default_latitud[] = getResources().getStringArray(R.array.paises_default_latitud);
			
			UserData ud = new UserData(getBaseContext());
			int idpais = Integer.parseInt( ud.getIdPais() );
			
			int paises_ids[] = getResources().getIntArray(R.array.paises_ids);
			int pos_pais = 0;
			for (int i = 0; i < paises_ids.length; i++) {
				if( idpais == paises_ids[i] ){
					pos_pais = i;
					break;
				}
			}
			
			String latString =  paises_default_latitud[pos_pais];
			return Double.parseDouble(latString);
		}else{
			return Double.longBitsToDouble(settings.getLong(pref_name, 0));
		}
					
	}
	
	/**
	 * Same lookup as getLatitudPreference, using the longitude key and paises_default_longitud.
	 */
	private double getLongitudPreference(){
		
		SharedPreferences settings = getSharedPreferences (getString(R.string.pref_name), Context.MODE_PRIVATE);
		String pref_name = MyLocationControl.PREF_LOCATION_LON;
		
		if ( !settings.contains(pref_name) ) {
			
			String paises_default_longitud[] = getResources().getStringArray(R.array.paises_default_longitud);
			
			UserData ud = new UserData(getBaseContext());
			int idpais = Integer.parseInt( ud.getIdPais() );
			
			int paises_ids[] = getResources().getIntArray(R.array.paises_ids);
			int pos_pais = 0;
			for (int i = 0; i < paises_ids.length; i++) {
				if( idpais == paises_ids[i] ){
					pos_pais = i;
					break;
				}
			}
			
			String lonString =  paises_default_longitud[pos_pais];
			return Double.parseDouble(lonString);
		}else{
			return Double.longBitsToDouble(settings.getLong(pref_name, 0));
		}
	}
	
	

	/**
	 * Caches one card's image under a key built from its name and image id, then asks the widget
	 * to reload.
	 */
	private class CustomTask extends AsyncTask<String, Void, Boolean>{
		
		CustomCard card;
		
		public CustomTask(CustomCard card) {
			this.card = card;
		}

		@Override
		protected Boolean doInBackground(String... url) {
			
			// The card this task was made for, even if a later fetch has replaced listItemList.
			String nameFile = card.getNombre() + "-" + card.getIdimagen();
		
			CacheData cacheData = new CacheData(getBaseContext());
			// Set before checking the cache, so the card gets its key whether or not the file
			// already exists.
			card.setCacheKey(nameFile);
			if( cacheData.fileExists(nameFile) ){ 
			}else{
				Bitmap bmp = BeriaUtils.downloadBmpFromUrl(url[0], 100, 100);
				cacheData.addBitmapToMemoryCache( nameFile, bmp);
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// doInBackground always returns true, so every finished task refreshes the grid.
			if(result){updateWidget();}
		}
		
	}

}
