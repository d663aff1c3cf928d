package com.renroza.interfaces;

/**
 * Delivers membership holder details as separate fields, or an error.
 */
public interface WSMembresiaInfoListener {
	public void success(String tarjetaCompleto, String tratamientoPersona, 
			String nombre, String apellido, int edad, String fechaCumple, int sexo,
			String email, String celular, String calle);
	public void error(String title, String content);
}
