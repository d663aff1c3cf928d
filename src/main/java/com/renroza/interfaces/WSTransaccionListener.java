/*
 * Callback receiving a list of Transaccion objects, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.Transaccion;

import java.util.ArrayList;

public interface WSTransaccionListener {
	public void success(ArrayList<Transaccion> transacciones);
	public void error(String title, String message);
}
