/*
 * Serializable data holder for one reward entry: ids, text, image strings, two counters, a
 * comma-separated sucursales list and expiry data. The constructor fills every field except
 * idSucursal, which always starts as "0". hasSucursal checks an id against the comma list, and
 * toString prints only the lengths of the three image strings.
 */
package com.renroza.objects;

import java.io.Serializable;

public class RewardCard implements Serializable {


	/**
	 * Fixed so that serialized instances keep matching this class; changing the value makes
	 * earlier serialized data fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -2577622051363436656L;
	
	private String id;
	private String titulo;
	private String descripcion;
	private String idtarjeta;
	private String imagen;
	private String tipo;
	private String fondo;
	private String sello;
	/**
	 * cantActual and cantNecesaria are plain ints; no method here compares them or keeps them in
	 * any range.
	 */
	private int cantActual;
	private int cantNecesaria;
	private String sucursales;
	private String idSucursal;
	private int nueva;
	private String fecha_caduca;
	private int tipo_caduca;
	private String info;
	private boolean rest_x_dia;
	private String fechamodif;

	/**
	 * The sucurs argument goes to sucursales and fechamodific goes to fechamodif; idSucursal is
	 * not a parameter at all.
	 */
	public RewardCard(String id, String titulo, String descripcion,
			String idtarjeta, String tipo,
			int cantActual, int cantNecesaria, String imagen, String fondo, String sello,
			String sucurs, int nueva, String fecha_caduca, int tipo_caduca, String info,
					  String fechamodific, boolean rest_x_dia) {
		super();
		this.id = id;
		this.titulo = titulo;
		this.descripcion = descripcion;
		this.idtarjeta = idtarjeta;
		this.imagen = imagen;
		this.tipo = tipo;
		this.cantActual = cantActual;
		this.cantNecesaria = cantNecesaria;
		this.fondo = fondo;
		this.sello = sello;
		// Every new instance starts with idSucursal "0" until setIdSucursal changes it.
		this.idSucursal = "0";
		this.sucursales = sucurs;
		this.nueva = nueva;
		this.fecha_caduca = fecha_caduca;
		this.tipo_caduca = tipo_caduca;
		this.info = info;
		this.rest_x_dia = rest_x_dia;
		this.fechamodif = fechamodific;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getIdtarjeta() {
		return idtarjeta;
	}

	public void setIdtarjeta(String idtarjeta) {
		this.idtarjeta = idtarjeta;
	}

	public String getImagen() {
		return this.imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public int getCantActual() {
		return cantActual;
	}

	public void setCantActual(int cantActual) {
		this.cantActual = cantActual;
	}

	public int getCantNecesaria() {
		return cantNecesaria;
	}

	public void setCantNecesaria(int cantNecesaria) {
		this.cantNecesaria = cantNecesaria;
	}

	public String getFondo() {
		return fondo;
	}

	public void setFondo(String fondo) {
		this.fondo = fondo;
	}

	public String getSello() {
		return sello;
	}

	public void setSello(String sello) {
		this.sello = sello;
	}

	public String getIdSucursal() {
		return idSucursal;
	}

	public void setIdSucursal(String idSucursal) {
		this.idSucursal = idSucursal;
	}

	public String getSucursales() {
		return sucursales;
	}

	public void setSucursales(String sucursales) {
		this.sucursales = sucursales;
	}

	/**
	 * Splits sucursales on commas and compares each piece to idSuc by exact equality, so
	 * sucursales must not be null. With "3,12,7", "12" gives true and "1" gives false. With " 12",
	 * "12" gives false because nothing is trimmed. Unlike TarjetaNueva, "0" gets no special
	 * meaning here, so the list "0" matches only "0".
	 */
	public boolean hasSucursal(String idSuc) {
		// "[,]" is a character class matching a single comma; split drops trailing empty pieces,
		// so "3,12," yields ["3","12"].
		String[] sucs = this.getSucursales().split("[,]");
		boolean resp = false;
		for (int i = 0; i < sucs.length; i++) {
			if (sucs[i].equals(idSuc)) {
				resp = true;
				break;
			}
		}
		return resp;
	}

	public int getNueva() {
		return nueva;
	}

	public void setNueva(int nueva) {
		this.nueva = nueva;
	}

	public String getFecha_caduca() {
		return fecha_caduca;
	}

	public void setFecha_caduca(String fecha_caduca) {
		this.fecha_caduca = fecha_caduca;
	}

	public int getTipo_caduca() {
		return tipo_caduca;
	}

	public void setTipo_caduca(int tipo_caduca) {
		this.tipo_caduca = tipo_caduca;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isRest_x_dia() {
		return rest_x_dia;
	}

	public void setRest_x_dia(boolean rest_x_dia) {
		this.rest_x_dia = rest_x_dia;
	}

	public String getFechamodif() {
		return fechamodif;
	}

	public void setFechamodif(String fechamodif) {
		this.fechamodif = fechamodif;
	}

	/**
	 * Shows imagen, fondo and sello as their lengths only, so all three must be non-null or
	 * length() throws NullPointerException.
	 */
	@Override
	public String toString() {
		return "RewardCard [id=" + id + ", titulo=" + titulo + ", descripcion="
				+ descripcion + ", idtarjeta=" + idtarjeta + ", imagenLen="
				+ imagen.length() + ", tipo=" + tipo + ", fondoLen=" + fondo.length()
				+ ", selloLen=" + sello.length() + ", cantActual=" + cantActual
				+ ", cantNecesaria=" + cantNecesaria + ", sucursales=" + sucursales +"]";
	}
	
	
	
}
