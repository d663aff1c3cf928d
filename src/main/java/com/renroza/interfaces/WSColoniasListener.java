package com.renroza.interfaces;

import com.renroza.objects.SpinnerObject;

import java.util.ArrayList;

/**
 * Delivers colonias with their city, state and municipio, or an error.
 */
public interface WSColoniasListener {
	public void success(ArrayList<SpinnerObject> colonias, String ciudad, String estado, String municipio);
	public void error(String titulo, String mensaje);
}
