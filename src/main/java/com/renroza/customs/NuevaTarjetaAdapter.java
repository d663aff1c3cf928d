/*
 * Lists TarjetaNueva cards behind one fixed leading tile, "Nueva membresía personalizada", so
 * adapter position p shows card p - 1. Each card's image is downloaded from its URL on an
 * IMGLoader task and kept in a list indexed like objects, and a tile whose slot is filled shows it
 * with no new download. addItems appends cards and null slots together so both lists stay the same
 * length.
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

import com.renroza.loyalklip.R;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;
import java.util.List;

public class NuevaTarjetaAdapter extends ArrayAdapter<TarjetaNueva> {
	Context context;

	List<TarjetaNueva> objects;

	ArrayList<Bitmap> bitmaps;

	public NuevaTarjetaAdapter(Context context, List<TarjetaNueva> objects) {
		// The superclass list stays empty; getCount, getItem and getView read objects.
		super(context, R.layout.item_tarjeta_nueva, R.id.item_newtar_title);
		this.context = context;
		this.objects = objects;
		//Evitar nulls
		bitmaps = new ArrayList<Bitmap>();
		// getView reads bitmaps.get(realPos), so there must be a slot per card shown: one per card
		// given here, and addItems adds the rest.
		for (int i = 0; i < objects.size(); i++)
			bitmaps.add(null);
	}

	@Override
	public TarjetaNueva getItem(int position) {
		// Position 0 is the leading tile and has no card, so null is returned; position 2 returns
		// objects[1].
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
		// A new row is inflated on every call and convertView is ignored.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		if (position == 0) {
			rowView = inflater.inflate(R.layout.item_tarjeta_nueva, parent,	false);
			TextView title = (TextView) rowView.findViewById(R.id.item_newtar_title);
			title.setText("Nueva membresía personalizada");
			ImageView image = (ImageView) rowView.findViewById(R.id.item_newtar_img);
			image.setImageResource(R.drawable.tarjeta_ly);
		} else {
			TarjetaNueva tarjeta = objects.get(realPos);

			rowView = inflater.inflate(R.layout.item_tarjeta_nueva, parent, false);
			ImageView image = (ImageView) rowView.findViewById(R.id.item_newtar_img);
			TextView title = (TextView) rowView.findViewById(R.id.item_newtar_title);

			// Imagen
			if (bitmaps.get(realPos) != null)
				image.setImageBitmap(bitmaps.get(realPos));
			else {
				image.setImageDrawable(context.getResources().getDrawable(R.drawable.tarjeta_nueva));
				// Keyed by card index, not adapter position; a tile shown again before its
				// download ends starts another one.
				IMGLoader loader = new IMGLoader(image, realPos);
				loader.execute(tarjeta.getUrl());
			}
			
			// Texto titulo
			title.setText(tarjeta.getNombre());
		}
		return rowView;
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
			// Downloads with no size arguments and no cache lookup.
			return BeriaUtils.downloadBmpFromUrl(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			if (bmp != null) {
				// Replaces the slot in place, keeping the list size; a null result keeps the
				// placeholder and the slot stays null.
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
	
	public void addItems(ArrayList<TarjetaNueva> newItems){
		objects.addAll(newItems);
		//Agregar nulls para las descargas
		for (int i = 0; i < newItems.size(); i++) {
			bitmaps.add(null);
		}
		// Slots are added first so the refresh finds one per new card.
		notifyDataSetChanged();
	}

}
