/*
 * Builds a country list for a spinner from parallel resource arrays read by the same index, so
 * every array needs at least as many entries as the names array. Position 0 is a "Seleccione..."
 * entry with id 0, shown with the platform's simple spinner layout; other positions show a flag
 * and a name. getItemPosition maps a country id back to its position.
 */
package com.renroza.customs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.loyalklip.R;
import com.renroza.objects.PaisInfo;

import java.util.ArrayList;

public class SpinnerPaisAdapter extends BaseAdapter {

	Context context;

	ArrayList<PaisInfo> items;

	public SpinnerPaisAdapter(Context context) {
		this.context = context;
		Resources res = context.getResources();

		String[] nombres = res.getStringArray(R.array.paises_nombres);

		int[] ids = res.getIntArray(R.array.paises_ids);

		String[] ciudades = res.getStringArray(R.array.paises_dom_ciudad);
		String[] colonias = res.getStringArray(R.array.paises_dom_colonia);
		String[] cps = res.getStringArray(R.array.paises_dom_cp);
		String[] dels = res.getStringArray(R.array.paises_dom_delegacion);
		String[] estados = res.getStringArray(R.array.paises_dom_estado);

		TypedArray banderas = res.obtainTypedArray(R.array.paises_banderas);

		items = new ArrayList<PaisInfo>();

		PaisInfo first = new PaisInfo(0, 0, "Seleccione...", "", "", "", "",
				"");
		items.add(first);

		for (int i = 0; i < nombres.length; i++) {

			PaisInfo pais = new PaisInfo(ids[i],
					banderas.getResourceId(i, R.drawable.ic_launcher),
					nombres[i], estados[i], ciudades[i], dels[i], colonias[i],
					cps[i]);
			items.add(pais);
			
		}

		nombres = null;
		ids = null;
		ciudades = null;
		estados = null;
		dels = null;
		colonias = null;
		cps = null;

		// The TypedArray is recycled once all ids are read; it must not be used after this.
		banderas.recycle();

	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public PaisInfo getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return items != null ? items.get(position).getId() : 0;
	}

	/**
	 * Linear search from the start; an id with no match returns 0, the placeholder, and id 0 also
	 * lands on the placeholder first.
	 */
	public int getItemPosition(int id) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				PaisInfo pais = items.get(i);
				if (pais.getId() == id) {
					return i;
				}
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// BaseAdapter's drop-down view comes from getView, so the same rows appear in the open
		// list; a new view is inflated on each call.
		if (position != 0) {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.spinner_item_pais, null);

			TextView text = (TextView) view
					.findViewById(R.id.spinner_item_nombre);

			text.setText(getItem(position).getNombre());

			ImageView image = (ImageView) view
					.findViewById(R.id.spinner_item_bandera);

			image.setImageResource(getItem(position).getBandera_drawable());

		} else {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(android.R.layout.simple_spinner_item, null);

			TextView text = (TextView) view.findViewById(android.R.id.text1);

			text.setText(getItem(position).getNombre());
		}

		return view;
	}

}
