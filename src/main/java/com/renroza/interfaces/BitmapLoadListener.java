package com.renroza.interfaces;

import android.graphics.Bitmap;

/**
 * Callback for a finished bitmap load, with the position it was requested for.
 */
public interface BitmapLoadListener {
	public void BitmapLoadFinish(Bitmap bmp, int position);
}
