package com.renroza.objects;

/**
 * An id and a name for a spinner. The spinner shows toString, which is the name.
 */
public class SpinnerObject {

	private String id;
	private String nombre;

	public SpinnerObject(String id, String nombre) {
		super();
		this.id = id;
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	@Override
	public String toString() {
		return nombre;
	}
}
