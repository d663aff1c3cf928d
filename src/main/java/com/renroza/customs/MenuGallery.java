/*
 * Supplies three fixed image cells, positions 0 to 2 each showing its own drawable; a position's
 * item and id are the position itself.
 */
package com.renroza.customs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.loyalklip.R;

public class MenuGallery extends BaseAdapter {


	public Context con;

	public MenuGallery(Context con) {

		this.con = con;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Integer getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is made on every call and convertView is ignored; a position outside the
		// switch would get no image.
		ImageView image = new ImageView(con);

		switch (position) {
		case 0:
			image.setImageResource(R.drawable.afilia_cerca);
			break;
		case 1:
			image.setImageResource(R.drawable.afilia_recientes);
			break;
		case 2:
			image.setImageResource(R.drawable.afilia_todas);
			break;
		}

		return image;
	}

}
