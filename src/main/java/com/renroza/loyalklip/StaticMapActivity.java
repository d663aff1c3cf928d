/*
 * Shows a static map image of the places passed in the starting intent, plus an optional blue
 * marker for a separate coordinate pair. onCreate reads that coordinate pair and waits for the
 * layout to be measured. loadMap then builds a map request URL whose image size matches the
 * layout. The StaticMapLoader task downloads and decodes the image in the background and puts it
 * into the ImageView. The zoom buttons change zoom and repeat the same request.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renroza.objects.Sucursal;

import java.io.InputStream;
import java.net.URL;

public class StaticMapActivity extends Activity{
	
	int width = 0;
	int height = 0;
	/**
	 * Starts at 14; the plus and minus handlers keep it within 0 to 21.
	 */
	int zoom = 14;
	double latitud;
	double longitud;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_map);
		
		// Both default to 0 when the extras are absent, which loadMap treats as no extra position.
		latitud = getIntent().getDoubleExtra("latitud", 0);
		longitud = getIntent().getDoubleExtra("longitud", 0);
		
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.staticmap_layout);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Map size is only known once the layout has been measured
				ViewTreeObserver obs = layout.getViewTreeObserver();
				// Removed at once so later layout passes do not trigger another download.
				obs.removeGlobalOnLayoutListener(this);
	 			height = layout.getHeight();
	 			width = layout.getWidth();
	 			loadMap();
			}
		});		
	}
	
	public void plusPressed(View v){
		// The check runs before the increment, so 20 becomes 21 and then further presses do
		// nothing.
		if(zoom<=20){
			zoom++;
			loadMap();
		}
	}
	
	public void minusPressed(View v){
		// Likewise 1 becomes 0, and at 0 presses stop.
		if(zoom>=1){
			zoom--;
			loadMap();
		}
	}
	
	private void loadMap(){
		String url = "http://maps.googleapis.com/maps/api/staticmap?";
		url += "zoom="+zoom;
		url += "&size="+width+"x"+height;
		url += "&key=YOUR_API_KEY";
		url += "&sensor=false";
		// %7C is an encoded "|"; each place below is appended with a trailing "|", so two places
		// give "...%7C1.0,2.0|3.0,4.0|" in one red marker group.
		url += "&markers=color:red%7Clabel:S%7C";
		
		int len = getIntent().getIntExtra("length", 0);
		for(int i=0; i<len; i++){
			Sucursal place = (Sucursal)getIntent().getSerializableExtra("place"+i);
			url += place.getLatitud()+","+place.getLongitud()+"|";	
		}
		// Both values must be non-zero; otherwise the map centers on the first place extra
		// instead.
		if(latitud!=0 && longitud!=0){
			url += "&markers=color:blue%7Clabel:C%7C"+latitud+","+longitud+"|";
			url += "&center=" + latitud + "," + longitud;
		}else{
			Sucursal place = (Sucursal)getIntent().getSerializableExtra("place0");
			url += "&center=" + place.getLatitud()+","+place.getLongitud();
		}
		// A new task is created per call because an AsyncTask instance can execute only once.
		StaticMapLoader loader = new StaticMapLoader();
		loader.execute(url);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	private class StaticMapLoader extends AsyncTask<String, Void, Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                // On any failure the bitmap stays null and onPostExecute hands null to the
                // ImageView.
                InputStream in = new URL(params[0]).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
            	Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			ImageView img = (ImageView) findViewById(R.id.staticmap_image);
			img.setImageBitmap(result);
		}		
	}
}
