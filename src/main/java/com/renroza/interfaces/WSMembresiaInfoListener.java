package com.renroza.interfaces;

/**
 * Delivers a membership's details as separate fields, or an error.
 */
public interface WSMembresiaInfoListener {
	public void success(String nombre, String desc, 
			String imagen, String requisito, int tipo_membresia, String nombre_puntos, int restxdia,
			String idsucursales, String activa, String fechamodif);
	public void error(String title, String content);
}
