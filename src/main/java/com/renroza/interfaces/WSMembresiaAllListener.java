/*
 * Callback receiving the whole list of TarjetaNueva objects, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.TarjetaNueva;

import java.util.ArrayList;

public interface WSMembresiaAllListener {
	public void successAll(ArrayList<TarjetaNueva> tarjetas);
	public void error(String titulo, String message);
}
