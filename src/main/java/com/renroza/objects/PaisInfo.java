/*
 * Mutable holder for one country entry: an id, an int bandera_drawable, a nombre and five dom_
 * strings. The constructor copies all eight arguments without validation, the setters replace
 * single fields, and toString prints every field for logging.
 */
package com.renroza.objects;

public class PaisInfo {

	int id;
	/**
	 * Stored only as a plain int; nothing in this class looks it up or checks that it is valid.
	 */
	int bandera_drawable;
	String nombre;
	/**
	 * The five dom_ fields are independent strings with no relation enforced between them, so any
	 * of them may be null or empty.
	 */
	String dom_estado;
	String dom_ciudad;
	String dom_delegacion;
	String dom_colonia;
	String dom_cp;

	/**
	 * Parameters arrive in the same order as the fields are declared, and each one, null included,
	 * is stored directly.
	 */
	public PaisInfo(int id, int bandera_drawable, String nombre, String dom_estado,
					String dom_ciudad, String dom_delegacion, String dom_colonia,
					String dom_cp) {
		super();
		this.id = id;
		this.bandera_drawable = bandera_drawable;
		this.nombre = nombre;
		this.dom_estado = dom_estado;
		this.dom_ciudad = dom_ciudad;
		this.dom_delegacion = dom_delegacion;
		this.dom_colonia = dom_colonia;
		this.dom_cp = dom_cp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBandera_drawable() {
		return bandera_drawable;
	}

	public void setBandera_drawable(int bandera_drawable) {
		this.bandera_drawable = bandera_drawable;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDom_estado() {
		return dom_estado;
	}

	public void setDom_estado(String dom_estado) {
		this.dom_estado = dom_estado;
	}

	public String getDom_ciudad() {
		return dom_ciudad;
	}

	public void setDom_ciudad(String dom_ciudad) {
		this.dom_ciudad = dom_ciudad;
	}

	public String getDom_delegacion() {
		return dom_delegacion;
	}

	public void setDom_delegacion(String dom_delegacion) {
		this.dom_delegacion = dom_delegacion;
	}

	public String getDom_colonia() {
		return dom_colonia;
	}

	public void setDom_colonia(String dom_colonia) {
		this.dom_colonia = dom_colonia;
	}

	public String getDom_cp() {
		return dom_cp;
	}

	public void setDom_cp(String dom_cp) {
		this.dom_cp = dom_cp;
	}

	/**
	 * Prints every field by name; null strings appear as the text "null" instead of causing an
	 * error.
	 */
	@Override
	public String toString() {
		return "PaisInfo [id=" + id + ", bandera_drawable=" + bandera_drawable
				+ ", nombre=" + nombre + ", dom_estado=" + dom_estado
				+ ", dom_ciudad=" + dom_ciudad + ", dom_delegacion="
				+ dom_delegacion + ", dom_colonia=" + dom_colonia + ", dom_cp="
				+ dom_cp + "]";
	}

}
