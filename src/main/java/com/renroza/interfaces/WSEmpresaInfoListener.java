package com.renroza.interfaces;

/**
 * Delivers a company's and its membership's details, or an error.
 */
public interface WSEmpresaInfoListener {
	public void success(int tipo_membresia, String nombre_empresa, String descripcion_empresa,
			String idmembresia, String nombre, String descripcion_membresia, String thumbnail,
			String imagenfull, String telefono, String mail, String web, String nombre_puntos,
			String fechamodif);
	public void error(String errorcode, String text);
}
