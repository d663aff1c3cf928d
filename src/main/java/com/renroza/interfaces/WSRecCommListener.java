/*
 * Callback receiving a list of Comentario objects, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.Comentario;

import java.util.ArrayList;

public interface WSRecCommListener {
	public void success(ArrayList<Comentario> comentarios);
	public void error(String title, String message);
}
