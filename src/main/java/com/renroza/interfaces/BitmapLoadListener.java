package com.renroza.interfaces;

import android.graphics.Bitmap;

/**
 * Callback for a finished bitmap load, with the id it was requested under.
 */
public interface BitmapLoadListener {
	public void BitmapLoadFinish(Bitmap b, int id);
}
