/*
 * Shows the saved user id as a QR code. onCreate reads the id from the app's private preferences,
 * then starts an AsyncTask. Its onPreExecute shows the progress bar. Its doInBackground encodes
 * the id off the main thread into a square bitmap as wide as the display minus 20dp. Its
 * onPostExecute hides the bar and puts the bitmap in the image view when encoding succeeded.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class IDQRActivity extends Activity {
	
	ProgressBar progress;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idqr);
		
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		
		SharedPreferences settings;
		settings = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		// With no stored id the default "0" is encoded, so a code is still drawn.
		String data = settings.getString(getString(R.string.pref_user_id),"0");
		
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				Writer writer = new QRCodeWriter();
				
				WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				
				// 20dp converted for the screen density; at density 2.0 this is 40px, so on a
				// 720px-wide display qrSize is 680.
				float px = TypedValue.applyDimension(
		                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()
		        );
				
				int width = disp.getWidth();
				
				try {
					int qrSize = width - (int) px;
				    BitMatrix bm = writer.encode(params[0], BarcodeFormat.QR_CODE, qrSize, qrSize);
				    bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);

				    // Reads only qrSize by qrSize cells, the size requested from the encoder.
				    for (int i = 0; i < qrSize; i++) {
				        for (int j = 0; j < qrSize; j++) {
				            // The first index is the x column for both setPixel and BitMatrix.get,
				            // so the image is not transposed.
				            bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
				        }
				    }
				} 
				catch (WriterException e) {
					// On an encoding failure bitmap stays null, and onPostExecute then leaves the
					// image view unchanged.
					e.printStackTrace();
				}
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
			    super.onPostExecute(result);
			    // Hidden whether or not a bitmap was produced.
			    progress.setVisibility(View.INVISIBLE);
			    if (result != null) {
			    	ImageView image = (ImageView) findViewById(R.id.idqr_image);
				    image.setImageBitmap(result);
			    }
			}
			@Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        progress.setVisibility(View.VISIBLE);
		    }
		};
		
		// executeOnExecutor only exists from Honeycomb on, so older versions fall back to execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		} else {
			task.execute(data);
		}
	}
	
	/**
	 * Closes this screen; the View parameter lets it serve as a click handler.
	 */
	public void back(View v) {
		finish();
	}
}
