/*
 * Shows a gallery of images given as strings, one cell per string: a string starting with "http"
 * is downloaded and any other is decoded as Base64, both through BeriaUtils on a background task.
 * Finished bitmaps go into an array indexed by position, which getView reads before it starts any
 * load. The ImageView tag holds the position a cell shows now, and the task compares it on
 * completion so a reused cell keeps the right image.
 */
package com.renroza.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	private Context con;
	ArrayList<String> hexList;
	/**
	 * One slot per string, sized at construction, so the string list must not grow later; a null
	 * slot makes getView start a load.
	 */
	Bitmap[] bitmaps;

	public ImageAdapter(Context con, ArrayList<String> hexImgs) {
		this.con = con;
		this.hexList = hexImgs;
		bitmaps = new Bitmap[hexImgs.size()];
	}

	@Override
	public int getCount() {
		return hexList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gallery_image_item, null);

		}
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.gallery_img);
		// The first display of a position starts a background load. Later displays use the stored
		// bitmap. A recycled row drops the image of the position it showed before.
		imageView.setTag(position);
		if (bitmaps[position]==null) {
			// Blanks the reused cell while loading; a position shown twice before its load ends
			// starts two tasks.
			imageView.setImageBitmap(null);
			ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
			BitmapsTask task = new BitmapsTask(progress, imageView, position);
			task.execute(hexList.get(position));
		}
		else{
			imageView.setImageBitmap(bitmaps[position]);
		}
		

		return convertView;
	}

	private class BitmapsTask extends AsyncTask<String, Void, Bitmap> {

		ProgressBar progress;
		ImageView image;
		int position;

		public BitmapsTask(ProgressBar progress, ImageView image, int position) {
			this.progress = progress;
			this.image = image;
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(String... bmpBase64) {
			Bitmap result;
			// Prefix test only, so "https" strings match too.
			if (bmpBase64[0].startsWith("http")) {
				result = BeriaUtils.downloadBmpFromUrl(bmpBase64[0]);
			} else {
				result = BeriaUtils.Base64decode(bmpBase64[0]);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread; a null result leaves the slot empty, so the next display
			// tries again.
			progress.setVisibility(View.GONE);
			if(result!=null){
				// The row may show another position by now.
				if(Integer.valueOf(position).equals(image.getTag()))
					image.setImageBitmap(result);
				bitmaps[position] = result; //Guardar el bmp extraido
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

	}

}
