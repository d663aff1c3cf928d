package com.renroza.objects;

import java.io.Serializable;

/**
 * A branch of a company, as the branch lists send it. Travels between screens as an intent extra,
 * so it is Serializable. idFoursquare is "" when the branch has no Foursquare venue.
 */
public class Sucursal implements Serializable {

	private static final long serialVersionUID = 1L;
	private String idSucursal;
	private String idEmpresa;
	private String nombre;
	private double latitud;
	private double longitud;
	private String direccion;
	private String nombreEmpresa;
	private String idFoursquare;

	public Sucursal(String idSucursal, String idEmpresa, String nombre, double latitud,
			double longitud, String direccion, String nombreEmpresa, String idFoursquare) {
		super();
		this.idSucursal = idSucursal;
		this.idEmpresa = idEmpresa;
		this.nombre = nombre;
		this.latitud = latitud;
		this.longitud = longitud;
		this.direccion = direccion;
		this.nombreEmpresa = nombreEmpresa;
		this.idFoursquare = idFoursquare != null ? idFoursquare : "";
	}

	public String getIdSucursal() {
		return idSucursal;
	}

	public String getIdEmpresa() {
		return idEmpresa;
	}

	public String getNombre() {
		return nombre;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getNombreEmpresa() {
		return nombreEmpresa;
	}

	public String getIdFoursquare() {
		return idFoursquare;
	}
}
