/*
 * Decodes a base64 string into a Bitmap off the UI thread and shows it in an ImageView.
 * onPreExecute shows the progress view, doInBackground decodes, and onPostExecute sets the image,
 * passes it with the stored position to the optional listener, then hides the progress view.
 */
package com.renroza.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.renroza.interfaces.BitmapLoadListener;

public class Base64Decode extends AsyncTask<String, Void, Bitmap> {

	ImageView imgView;
	/**
	 * Returned unchanged to the listener so it can tell which item's image finished.
	 */
	int position;
	View progress;
	BitmapLoadListener bmpListener;

	public Base64Decode(ImageView imgView, int position, View progress) {
		super();
		this.imgView = imgView;
		this.position = position;
		this.progress = progress;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first argument to execute is decoded; any others are ignored.
		return BeriaUtils.Base64decode(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if(result != null){
			imgView.setImageBitmap(result);
			if(bmpListener != null){
				bmpListener.BitmapLoadFinish(result, position);
			}
		}
		// Runs even when decoding gave null, so the progress view is hidden either way.
		progress.setVisibility(View.GONE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress.setVisibility(View.VISIBLE);
	}
	
	public void setBmpListener(BitmapLoadListener bmpListener) {
		this.bmpListener = bmpListener;
	}

}
