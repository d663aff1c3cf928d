package com.renroza.cache;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Bitmaps by key, kept in memory (shared by every instance) and as PNG files in the app's cache
 * folder, so that a new instance, the widget service or another app (through getFile) finds them.
 * clear() empties only the memory; the files stay.
 */
public class CacheData {

	private static LruCache<String, Bitmap> memoria;
	File carpeta;

	public CacheData(Context context) {
		synchronized (CacheData.class) {
			if (memoria == null) {
				// An eighth of the memory the VM may use, counted in KB.
				int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoria = new LruCache<String, Bitmap>(maxKb) {
					@Override
					protected int sizeOf(String key, Bitmap bmp) {
						return bmp.getByteCount() / 1024;
					}
				};
			}
		}
		// The external cache folder can be read by the apps the files are shared with.
		carpeta = context.getExternalCacheDir();
		if (carpeta == null)
			carpeta = context.getCacheDir();
	}

	/**
	 * The file of a key. Keys are card names and ids, so a "/" in them becomes "_".
	 */
	public File getFile(String key) {
		return new File(carpeta, key.replace('/', '_'));
	}

	public boolean fileExists(String key) {
		return getFile(key).exists();
	}

	/**
	 * A null key or bitmap (a failed download) is ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bmp) {
		if (key == null || bmp == null)
			return;
		memoria.put(key, bmp);
		try {
			FileOutputStream out = new FileOutputStream(getFile(key));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * From memory, else from the file (kept in memory afterwards); null when there is neither.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		if (key == null)
			return null;
		Bitmap bmp = memoria.get(key);
		if (bmp == null && fileExists(key)) {
			bmp = BitmapFactory.decodeFile(getFile(key).getAbsolutePath());
			if (bmp != null)
				memoria.put(key, bmp);
		}
		return bmp;
	}

	public void clear() {
		memoria.evictAll();
	}
}
