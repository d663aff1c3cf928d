/*
 * Shows a grid of card images for the cards in the local history and opens a detail screen for a
 * tapped card. HistotialTask runs the database query off the main thread, and its result goes to
 * tarjetasReceived, which builds an ImageAdapter from each card's URL. The card list is kept in
 * tarjetasAll in the same order, so a grid position indexes both. Back presses are handed to the
 * parent group activity.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renroza.customs.ImageAdapter;
import com.renroza.database.TarjetaData;
import com.renroza.objects.TarjetaNueva;

import java.util.ArrayList;

public class HistorialActivity extends Activity {

	GridView grid;
	/**
	 * Same order as the adapter's URL list, so the click handler can index it by grid position.
	 */
	ArrayList<TarjetaNueva> tarjetasAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);
		
		grid = (GridView)findViewById(R.id.gridview);
		
		// Started only from onCreate, so the history is queried once per activity creation, not on
		// each resume.
		HistotialTask task = new HistotialTask();
		task.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void back(View v){
		finish();
	}
	
	private class HistotialTask extends AsyncTask<Void,Void,ArrayList<TarjetaNueva>>{
		ProgressBar progress;
		
		public HistotialTask() {
			progress = (ProgressBar)HistorialActivity.this.findViewById(R.id.progressBar1);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<TarjetaNueva> doInBackground(Void... params) {
			ArrayList<TarjetaNueva> list;
			// Any exception becomes a null result; onPostExecute then hides the progress bar and
			// leaves the grid empty.
			try{
				TarjetaData data = new TarjetaData(HistorialActivity.this);
				list = data.queryTarjetasInHistorial();
			}catch(Exception ex){
				ex.printStackTrace();
				list = null;
			}
			
			return list;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(ArrayList<TarjetaNueva> result) {
			super.onPostExecute(result);
			
			progress.setVisibility(View.GONE);
			
			if(result!=null){
				HistorialActivity.this.tarjetasReceived(result);
			}
		}
	}
	
	private void tarjetasReceived(ArrayList<TarjetaNueva> tarjetas){
		try{
			
			ArrayList<String> urlList = new ArrayList<String>();
			
			// One URL per card, in list order, so adapter position n shows card n.
			for(TarjetaNueva tar : tarjetas){
				urlList.add(tar.getUrl());
			}
			
			final ImageAdapter adapter = new ImageAdapter(this,urlList);
			
			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay();
			
			grid.setAdapter(adapter);
			
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					ImageView imageView = (ImageView)view.findViewById(R.id.gallery_img);
					
					// The bitmap already shown in the tapped cell is sent as a Parcelable extra,
					// so the detail screen can show it without loading it again; the drawable must
					// be a BitmapDrawable.
					BitmapDrawable bmpDraw = (BitmapDrawable) imageView.getDrawable();
					TarjetaNueva tarjeta = HistorialActivity.this.tarjetasAll.get(position);
					
					Intent intent = new Intent(HistorialActivity.this,HistorialDetalleActivity.class);
					intent.putExtra("tarId", tarjeta.getId());
					intent.putExtra("bitmap", bmpDraw.getBitmap());
					
					MainGroupActivity groupAct = (MainGroupActivity)getParent();
					// Started as a child of the group so the detail screen stays inside the tab.
					groupAct.startChildActivity("HistorialDetalleActivity", intent);
				}
			});
			
			
			// Set on the main thread in the same call that attaches the listener, so it is in
			// place before any click can be handled.
			this.tarjetasAll = tarjetas;
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Lets the group activity decide what back does, such as returning to an earlier child
		// screen.
		getParent().onBackPressed();
	}
}
