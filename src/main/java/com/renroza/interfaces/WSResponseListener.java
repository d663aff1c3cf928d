/*
 * Callback receiving the response of a request as one plain string.
 */
package com.renroza.interfaces;

public interface WSResponseListener {
	public void wsRespuesta(String respuesta);
}
