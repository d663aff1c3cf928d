/*
 * Binds a list of Transaccion records to list rows, one row per element in list order, filling the
 * fecha, recompensa and cantidad text views of the item_historial layout from the record at that
 * position.
 */
package com.renroza.customs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.loyalklip.R;
import com.renroza.objects.Transaccion;

import java.util.ArrayList;

public class HistoralAdapter extends BaseAdapter{

	
	Context context;
	
	ArrayList<Transaccion> trans;
	
	public HistoralAdapter(ArrayList<Transaccion> trans,Context context){
		this.trans = trans;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return trans.size();
	}

	@Override
	public Transaccion getItem(int position) {
		return trans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it names a row slot rather than a particular transaction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is passed in; a reused row gets all three texts
		// overwritten below, so nothing from its earlier position remains.
		if (convertView==null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_historial,null);
		}
		ViewGroup layout = (ViewGroup) convertView;
		Transaccion mov = trans.get(position);
		TextView txtFecha = (TextView) layout.findViewById(R.id.item_historial_text_fecha);
		txtFecha.setText(mov.getFecha());
		TextView txtTitulo = (TextView) layout.findViewById(R.id.item_historial_text_titulo);
		txtTitulo.setText(mov.getRecompensa());
		TextView txtPuntos = (TextView) layout.findViewById(R.id.item_historial_text_puntos);
		txtPuntos.setText(mov.getCantidad());
		return convertView;
	}

}
