/*
 * Callback that receives a created TarjetaNueva, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.TarjetaNueva;

public interface CustomTarjetaListener {
	public void success(TarjetaNueva tarjeta);
	public void error(String titulo, String message);
}
