package com.renroza.objects;

/**
 * A named place with its coordinates.
 */
public class Place {

	private String nombre;
	private double latitud;
	private double longitud;

	public Place(String nombre, double latitud, double longitud) {
		super();
		this.nombre = nombre;
		this.latitud = latitud;
		this.longitud = longitud;
	}
}
