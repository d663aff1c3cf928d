/*
 * Fills a list view with the ratings from the caller's list, one row each. getView reuses the row
 * the list hands back, or inflates comentario_item, and then writes the rating's date, text and
 * stars into it. The adapter keeps a reference to the caller's list rather than a copy, so later
 * changes to that list are what it shows.
 */
package com.renroza.customs;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renroza.loyalklip.R;
import com.renroza.objects.Comentario;

/**
 * One row per rating: its date, its stars and its text.
 */
public class CommentAdapter extends BaseAdapter {

	Context context;
	ArrayList<Comentario> lista;

	public CommentAdapter(Context context, ArrayList<Comentario> lista) {
		super();
		this.context = context;
		this.lista = lista;
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return lista.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to a rating only while the list
		// keeps its order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already has the three views, so only a missing row is inflated. The
		// parent is passed with false so its layout params apply without attaching the row.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.comentario_item, parent, false);
		}
		Comentario com = lista.get(position);
		((TextView) row.findViewById(R.id.comm_item_fecha)).setText(com.getFecha());
		((TextView) row.findViewById(R.id.comm_item_content)).setText(com.getComment());
		((RatingBar) row.findViewById(R.id.comm_item_ratebar)).setRating(com.getNumStars());
		return row;
	}
}
