package com.renroza.interfaces;

import com.renroza.objects.SpinnerObject;

import java.util.ArrayList;

/**
 * Delivers colonias with their city, state and country, or an error.
 */
public interface WSColoniasListener {
	public void success(ArrayList<SpinnerObject> colonias, String ciudad, String estado, String pais);
	public void error(String titulo, String mensaje);
}
