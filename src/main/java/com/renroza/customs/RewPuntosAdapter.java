/*
 * Shows reward cards as rows with a title and a ProgressWheel whose text is the card's required
 * amount and whose progress is currentValue as a share of a full turn. The adapter records which
 * wheel each position shows, so setCurrentValue can redraw on-screen wheels directly. ruedas is
 * sized from the list once, so the list must not grow after construction.
 */
package com.renroza.customs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.loyalklip.R;
import com.renroza.objects.RewardCard;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class RewPuntosAdapter extends BaseAdapter {

	ArrayList<RewardCard> rewList;
	Context con;

	ProgressWheel[] ruedas;
	int currentValue;

	public RewPuntosAdapter(ArrayList<RewardCard> lista, Context con,
			int currentValue) {
		super();
		rewList = lista;
		this.con = con;
		ruedas = new ProgressWheel[lista.size()];
		this.currentValue = currentValue;
	}
	
	public ArrayList<RewardCard> getList(){
		return rewList;
	}

	@Override
	public int getCount() {
		return rewList.size();
	}

	@Override
	public RewardCard getItem(int position) {
		return rewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RewardCard tarjeta = rewList.get(position);

		ViewGroup layout = null;

		LayoutInflater inflater;
		if (convertView == null) {
			inflater = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (ViewGroup) inflater.inflate(
					R.layout.item_reward_puntos, null);
			convertView = layout;

		} else {
			layout = (ViewGroup) convertView;
		}

		TextView txt = (TextView) layout.findViewById(R.id.item_rewpuntos_titulo);
		txt.setText(tarjeta.getTitulo());

		ProgressWheel wheel = (ProgressWheel)convertView.findViewById(R.id.item_rewpoints_wheel);
		// The wheel a position shows now is stored so setCurrentValue can refresh it without a
		// new getView; a recycled wheel no longer belongs to the position it showed before.
		for (int i = 0; i < ruedas.length; i++)
			if (ruedas[i] == wheel) ruedas[i] = null;
		ruedas[position] = wheel;

		// Degrees of a full turn: a currentValue of 50 toward 200 gives 50 * 360 / 200 = 90;
		// integer division truncates, amounts past the need give over 360, and a need of 0 divides
		// by zero.
		int deg = currentValue * 360 / tarjeta.getCantNecesaria();

		wheel.setProgress(deg);
		wheel.setText(Integer.toString(tarjeta
				.getCantNecesaria()));
		
		return convertView;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;

		for (int i = 0; i < rewList.size(); i++) {
			RewardCard tarjeta = rewList.get(i);
			// Only wheels recorded by getView are updated; other rows take the new value when next
			// bound.
			if (ruedas[i]!=null){
				int deg = currentValue * 360 / tarjeta.getCantNecesaria();

				ruedas[i].setProgress(deg);
				ruedas[i].setText(Integer.toString(tarjeta
						.getCantNecesaria()));
			}
			

		}
	}

}
