/*
 * Shows a grid of custom card images fetched by a web task, lets the user preview one in a dialog,
 * and hands the chosen bitmap and its image id to the parent group activity. Each time onResume
 * runs it starts a WSGetCards task, which reports back through cardsReceived or error.
 * cardsReceived builds the adapter and wires item clicks. A click frees any earlier preview,
 * records the position, and opens a dialog whose image BitmapLoader fills in, storing the result
 * in selBitmap. The positive button routes to onClick, which passes selBitmap on to the parent
 * only if loading has finished.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renroza.customs.GridCustomCardAdapter;
import com.renroza.interfaces.BitmapLoadListener;
import com.renroza.interfaces.GetCardsListener;
import com.renroza.objects.CustomCard;
import com.renroza.web.BitmapLoader;
import com.renroza.web.WSGetCards;

import java.util.ArrayList;

public class CustomSelectionActivity extends Activity implements GetCardsListener,DialogInterface.OnClickListener{
	
	GridView grid;
	ProgressBar progress;
	/**
	 * Screen width in pixels, read once in onCreate; it sets the grid column width and bounds the
	 * preview image in both directions.
	 */
	int deviceW;
	GridCustomCardAdapter myAdapter;
	/**
	 * Latest preview bitmap, set by the loader callback and recycled on the next click or on
	 * cancel; it stays null until loading finishes.
	 */
	Bitmap selBitmap;
	/**
	 * -1 means no card is selected; onDestroy relies on this to skip the adapter cleanup.
	 */
	int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_selection);
		
		grid = (GridView)findViewById(R.id.gridview);
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		selectedPosition = -1;
		
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		deviceW = disp.getWidth();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(selectedPosition>-1){
			GridCustomCardAdapter adapter = (GridCustomCardAdapter)grid.getAdapter();
			// Passes the selected position to the adapter's recycleBitmaps.
			adapter.recycleBitmaps(selectedPosition);
		}
		System.gc();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onResume() {
		super.onResume();
		
		WSGetCards ws = new WSGetCards(getApplicationContext());
		ws.setCardsListener(this);
		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool lets
		// this request run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			ws.execute();
		}
		// Stays visible until cardsReceived or error hides it.
		progress.setVisibility(View.VISIBLE);
	}
	
	public void back(View v){
		finish();
	}

	@Override
	public void cardsReceived(ArrayList<CustomCard> cards) {
		progress.setVisibility(View.INVISIBLE);
		
		myAdapter = new GridCustomCardAdapter(this,cards);
		// Each column is a third of the screen, e.g. 720 px wide gives 240 px columns.
		myAdapter.setColW(deviceW/3);
		grid.setAdapter(myAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				CustomCard card = myAdapter.getItem(position);
				
				// Frees the previous preview before a new one loads, so at most one preview bitmap
				// is held.
				if(selBitmap != null){
					selBitmap.recycle();
					selBitmap = null;
				}
				
				selectedPosition = position;
				
				// A card with an empty cache key opens no dialog, though selectedPosition has
				// already moved to it.
				if(!card.getCacheKey().equals("")){
					// The dialog needs the tab host's context, reached two parent levels up; the
					// cast requires that hierarchy.
					MyTabsActivity tabs = (MyTabsActivity)getParent().getParent();
					
					FrameLayout layout = new FrameLayout(view.getContext());
					
					ProgressBar progress = new ProgressBar(view.getContext());
					ImageView image = new ImageView(view.getContext());
					
					layout.addView(progress);
					layout.addView(image);
					
					// The loader draws into the dialog's ImageView, limited to deviceW by deviceW;
					// its listener keeps the bitmap so the positive button can hand it on.
					BitmapLoader bmpLoader = new BitmapLoader(image);
					bmpLoader.setMaxH(deviceW);
					bmpLoader.setMaxW(deviceW);
					bmpLoader.setBmpListener(new BitmapLoadListener() {
						
						@Override
						public void BitmapLoadFinish(Bitmap bmp, int position) {
							selBitmap = bmp;
						}
					});
					bmpLoader.execute(card.getUrl());
					
					AlertDialog.Builder builder = new AlertDialog.Builder(tabs.getTabHost().getContext());
					// Not cancelable, so only the two buttons close it; "Selecionar" goes to this
					// activity's onClick.
					builder.setCancelable(false)
					       .setView(layout)
					       .setPositiveButton("Selecionar",CustomSelectionActivity.this)
					       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // Cancelling clears the selection and frees the preview,
					        	   // leaving nothing for onDestroy to clean.
					        	   selectedPosition = -1;
					        	   if(selBitmap != null){
					        		   selBitmap.recycle();
					        		   selBitmap = null;
					        	   }
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				
			}
		});
		
	}

	@Override
	public void error(String error) {
		progress.setVisibility(View.INVISIBLE);
		Toast.makeText(CustomSelectionActivity.this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		// If the image hasn't loaded yet, nothing is passed to the parent, but the activity still
		// finishes.
		if(selBitmap != null){
			dialog.cancel();
			MainGroupActivity main = (MainGroupActivity)getParent();
			// selectedPosition looks up the card again to get the image id sent along with the
			// bitmap.
			main.setPreviewBitmap(selBitmap,myAdapter.getItem(selectedPosition).getIdimagen());
		}
		finish();
	}
	
}
