/*
 * Adapts a list of TarjetaNueva cards to a view with one fixed leading tile, "Nueva membresía
 * personalizada", followed by one tile per card, so adapter position p shows card p - 1. Card
 * images load on IMGLoader tasks that read CacheData under each card's cache file name, or else
 * download at colW by colW and cache the result. Loaded bitmaps go into a list parallel to
 * objects, which addItems keeps the same length.
 */
package com.renroza.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.cache.CacheData;
import com.renroza.loyalklip.R;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;
import java.util.List;

public class MembresiaHomeAdapter extends ArrayAdapter<TarjetaNueva> {
	Context context;

	List<TarjetaNueva> objects;

	ArrayList<Bitmap> bitmaps;

	int colW;

	public MembresiaHomeAdapter(Context context, List<TarjetaNueva> objects) {
		// ArrayAdapter's own list stays empty here; the overrides below read objects instead.
		super(context, R.layout.item_tarjeta_nueva, R.id.item_newtar_title);
		this.context = context;
		this.objects = objects;
		// Evitar nulls
		bitmaps = new ArrayList<Bitmap>();
		// getView reads bitmaps.get(realPos), so there must be a slot for every card shown: one per
		// card given here, and addItems adds one per added card.
		for (int i = 0; i < objects.size(); i++)
			bitmaps.add(null);
	}

	@Override
	public TarjetaNueva getItem(int position) {
		// Shifted by one for the leading tile, for example position 3 returns objects[2]. The
		// leading tile has no card, so position 0 returns null.
		return position==0?null:objects.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getPosition(TarjetaNueva item) {
		return super.getPosition(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int realPos = position - 1;
		// Every call inflates a new row and ignores convertView, so no state from another position
		// has to be cleared.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		if (position == 0) {
			rowView = inflater.inflate(R.layout.item_tarjeta_nueva, parent,
					false);
			TextView title = (TextView) rowView
					.findViewById(R.id.item_newtar_title);
			title.setText("Nueva membresía personalizada");
			ImageView image = (ImageView) rowView
					.findViewById(R.id.item_newtar_img);
			image.setImageResource(R.drawable.tarjeta_ly);
			
		} else {
			TarjetaNueva tarjeta = objects.get(realPos);

			rowView = inflater.inflate(R.layout.item_tarjeta_nueva, parent,
					false);
			ImageView image = (ImageView) rowView
					.findViewById(R.id.item_newtar_img);
			TextView title = (TextView) rowView
					.findViewById(R.id.item_newtar_title);

			// Imagen
			if (bitmaps.get(realPos) != null)
				image.setImageBitmap(bitmaps.get(realPos));
			else {
				image.setImageDrawable(context.getResources().getDrawable(
						R.drawable.tarjeta_nueva));
				// The loader gets the card index, so adapter position 4 fills bitmaps[3]; a tile
				// shown again while its slot is still null starts another loader.
				IMGLoader loader = new IMGLoader(image, realPos);
				loader.execute(tarjeta.getUrl());
			}
			// Texto titulo
			title.setText(tarjeta.getNombre());
		}
		return rowView;
	}

	public int getColW() {
		return colW;
	}

	/**
	 * Read by each loader on its background thread, so set it before tiles are first shown.
	 */
	public void setColW(int colW) {
		this.colW = colW;
	}

	private class IMGLoader extends AsyncTask<String, Void, Bitmap> {

		ImageView image;
		int position;

		public IMGLoader(ImageView image, int position) {
			this.image = image;
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			TarjetaNueva card = objects.get(position);
			String key = card.getCacheFileName();
			CacheData cache = new CacheData(context);
			Bitmap bmp;
			// A hit reads the bitmap from the memory cache; a miss downloads it and stores it
			// under the same key.
			if (cache.fileExists(key)) {
				bmp = cache.getBitmapFromMemCache(key);
			} else {
				bmp = BeriaUtils.downloadBmpFromUrl(urls[0], colW, colW);
				cache.addBitmapToMemoryCache(key, bmp);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			if (bmp != null) {
				// Remove then add at the same index replaces the slot without changing the list
				// size; a null result leaves the slot empty for a retry.
				bitmaps.remove(position);
				bitmaps.add(position, bmp);
				image.setImageBitmap(bmp);
			}
		}
	}

	@Override
	public int getCount() {
		return objects.size() + 1;
	}

	public void addItems(ArrayList<TarjetaNueva> newItems) {
		objects.addAll(newItems);
		// Agregar nulls para las descargas
		for (int i = 0; i < newItems.size(); i++) {
			bitmaps.add(null);
		}
		// Slots are added before the refresh so getView finds one for each new card.
		notifyDataSetChanged();
	}

}
