package com.renroza.web;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.renroza.interfaces.BitmapLoadListener;
import com.renroza.utils.BeriaUtils;

/**
 * Downloads the image at params[0] in the background, scaled down to maxW when both limits are
 * set. The progress view, when given, shows while it loads; the image view, when given, gets the
 * bitmap. The listener is called at the end even when the download failed (a null bitmap), with
 * the position the loader was made for.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

	ImageView imgView;
	int position;
	View progress;
	BitmapLoadListener bmpListener;
	int maxW;
	int maxH;

	public BitmapLoader(ImageView imgView, int position, View progress) {
		super();
		this.imgView = imgView;
		this.position = position;
		this.progress = progress;
	}

	public BitmapLoader(ImageView imgView) {
		this(imgView, 0, null);
	}

	public BitmapLoader(BitmapLoadListener bmpListener) {
		this(null, 0, null);
		this.bmpListener = bmpListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (params[0] == null)
			return null;
		if (maxW > 0 && maxH > 0)
			return BeriaUtils.downloadBmpFromUrl(params[0], maxW, maxH);
		return BeriaUtils.downloadBmpFromUrl(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (progress != null)
			progress.setVisibility(View.GONE);
		if (imgView != null && result != null)
			imgView.setImageBitmap(result);
		if (bmpListener != null)
			bmpListener.BitmapLoadFinish(result, position);
	}

	public void setBmpListener(BitmapLoadListener bmpListener) {
		this.bmpListener = bmpListener;
	}

	public void setMaxW(int maxW) {
		this.maxW = maxW;
	}

	public void setMaxH(int maxH) {
		this.maxH = maxH;
	}
}
