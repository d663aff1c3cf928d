/*
 * Callback receiving a list of Sucursal objects, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.Sucursal;

import java.util.ArrayList;

public interface WSSucursalesListener {
	public void success(ArrayList<Sucursal> sucursales);
	public void error(String title, String message);
}
