/*
 * Builds the info window contents for map markers from the Sucursal mapped to each marker: company
 * name and branch name in bold black, centered, then the address in gray, stacked on a white
 * background. When checkin was true at construction, a "Hacer Check-in" button goes at the bottom.
 * The views are made in code on each call, with no layout resource.
 */
package com.renroza.customs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.objects.Sucursal;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

public class SucursalWindowAdapter implements GoogleMap.InfoWindowAdapter {

	Context context;
	/**
	 * Read at each getInfoContents call, so entries added after construction are seen.
	 */
	Map<Marker, Sucursal> theMap;
	boolean checkin;

	public SucursalWindowAdapter(Context context, Map<Marker, Sucursal> theMap,
			boolean checkin) {
		this.context = context;
		this.theMap = theMap;
		this.checkin = checkin;
	}

	@Override
	public View getInfoContents(Marker marker) {

		// The marker must be a key of theMap; otherwise suc is null and the first getter call
		// throws.
		Sucursal suc = theMap.get(marker);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView empresaText = new TextView(context);

		LinearLayout.LayoutParams empresaParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the two names are centered; the address keeps the default start alignment.
		empresaParams.gravity = Gravity.CENTER_HORIZONTAL;
		empresaText.setLayoutParams(empresaParams);

		empresaText.setText(suc.getNombreEmpresa());
		empresaText.setTextColor(Color.BLACK);
		empresaText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		layout.addView(empresaText);

		TextView nombreText = new TextView(context);

		LinearLayout.LayoutParams nombreParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		nombreParams.gravity = Gravity.CENTER_HORIZONTAL;
		nombreText.setLayoutParams(nombreParams);

		nombreText.setText(suc.getNombre());
		nombreText.setTextColor(Color.BLACK);
		nombreText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		layout.addView(nombreText);

		TextView direccionText = new TextView(context);

		LinearLayout.LayoutParams direccionParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		direccionText.setLayoutParams(direccionParams);

		direccionText.setText(suc.getDireccion());
		direccionText.setTextColor(Color.GRAY);

		layout.addView(direccionText);

		// Si esta activo, boton checkin
		if (checkin) {
			Button boton = new Button(context);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
			boton.setLayoutParams(buttonParams);
			boton.setText("Hacer Check-in");
			layout.addView(boton);
		}

		return layout;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Null makes the map draw its default window frame and take the inside from
		// getInfoContents.
		return null;
	}

}
