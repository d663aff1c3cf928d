/*
 * Shows a card's image and the card's transactions for a chosen period, loaded from the web. The
 * card id and bitmap arrive as intent extras from the history grid. Each change of the period
 * radio group or the toggle calls requestTransacciones, which sends the card id, the toggle as "1"
 * or "0" and the period in weeks to WSTransacciones. Each success replaces the list's adapter.
 * Checking radioHoy at the end of onCreate sends the first request, because the group listener is
 * already attached by then.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.renroza.customs.HistoralAdapter;
import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSTransaccionListener;
import com.renroza.objects.Movimiento;
import com.renroza.objects.Transaccion;
import com.renroza.web.WSTransacciones;

import java.util.ArrayList;

public class HistorialDetalleActivity extends Activity implements CompoundButton.OnCheckedChangeListener,WSTransaccionListener {

	HistoralAdapter abonoAdapter;
	HistoralAdapter redeAdapter;
	ListView lista;
	RadioGroup group;
	RadioButton radioHoy;
	RadioButton radioSemana;
	RadioButton radioMes;
	RadioButton radio2Meses;
	ToggleButton toggle;
	/**
	 * Card id from the "tarId" extra, sent to the web task as the membership id.
	 */
	String tarId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial_detalle);
		
		Bitmap bmp = getIntent().getParcelableExtra("bitmap");
		tarId = getIntent().getStringExtra("tarId");
		
		// The bitmap extra is optional; without it the layout's image stays.
		if(bmp!=null){
			ImageView image = (ImageView)findViewById(R.id.historial_detalle_img);
			image.setImageBitmap(bmp);
		}
		
		lista = (ListView)findViewById(R.id.list);
		group = (RadioGroup)findViewById(R.id.historial_detalle_group);
		radioHoy = (RadioButton)findViewById(R.id.historial_detalle_radiohoy);
		radioSemana = (RadioButton)findViewById(R.id.historial_detalle_radiosemana);
		radioMes = (RadioButton)findViewById(R.id.historial_detalle_radiomes);
		radio2Meses = (RadioButton)findViewById(R.id.historial_detalle_radiodosmeses);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				requestTransacciones();
			}
		});
		toggle = (ToggleButton)findViewById(R.id.historial_detalle_toggle);
		toggle.setOnCheckedChangeListener(this);
		
		// Must come after the listeners are set, since this check triggers the first request.
		radioHoy.setChecked(true);
	}
	
	public void back(View v){
		finish();
	}
	
	public void requestTransacciones(){
		// Stays empty if no radio button is checked.
		String semana = "";
		
		// Period as a number of weeks
		switch(group.getCheckedRadioButtonId()){
		
		  // Today maps to "0", a week to "1", a month to "4" and two months to "8".
		  case R.id.historial_detalle_radiohoy:
		    semana = "0";
		    break;
		  case R.id.historial_detalle_radiosemana:
			semana = "1";
		    break;
		  case R.id.historial_detalle_radiomes:
			semana = "4";
		    break;
		  case R.id.historial_detalle_radiodosmeses:
			semana = "8";
		    break;
		}
		
		// The task gets the tab host's context rather than this child activity's.
		WSTransacciones ws = new WSTransacciones(getTabContext());
		ws.setIdmembresia(tarId);
		// Checked toggle sends "1", unchecked "0".
		ws.setAbono(toggle.isChecked()?"1":"0");
		ws.setSemana(semana);
		ws.setTransaccionListener(this);
		ws.execute();
		
	}
	
	public Context getTabContext(){
		MyTabsActivity mytabs = (MyTabsActivity)getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	
	/**
	 * Reads a card's movements from the local database in the background, with progressBar1 shown
	 * while it runs.
	 */
	private class HistorialTask extends AsyncTask<Void,Void,ArrayList<Movimiento>>{
		String tarId;
		boolean esAbonar;
		ProgressBar progress;
		
		public HistorialTask(String tarId,boolean esAbonar) {
			this.tarId = tarId;
			this.esAbonar = esAbonar;
			
			progress = (ProgressBar)HistorialDetalleActivity.this.findViewById(R.id.progressBar1);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<Movimiento> doInBackground(Void... params) {
			TarjetaData data = new TarjetaData(getApplicationContext());
			return data.queryMovimientosByTarjeta(tarId, esAbonar);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Movimiento> result) {
			super.onPostExecute(result);
			
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		requestTransacciones();
	}

	@Override
	public void success(ArrayList<Transaccion> transacciones) {
		// A new adapter is built for every response, replacing the previous list.
		HistoralAdapter adapter = new HistoralAdapter(transacciones,getApplicationContext());
		lista.setAdapter(adapter);
	}

	@Override
	public void error(String errorcode, String text) {
		
	}
	
}
