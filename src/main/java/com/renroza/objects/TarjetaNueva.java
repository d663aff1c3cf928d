/*
 * Serializable holder for one card, with two constructors that fill different subsets of its
 * fields. The first sets the description, authorization, requirement, point name, rest_x_dia,
 * sucursales and modification date. The second sets expiry, code, company, web login, phone,
 * notes, datasent, an image id and a Bitmap. Any field a constructor does not set stays null, 0 or
 * false. hasSucursal treats the exact list "0" as matching every id, and getCacheFileName builds a
 * name from nombre and id.
 */
package com.renroza.objects;

import android.graphics.Bitmap;

import java.io.Serializable;

public class TarjetaNueva implements Serializable {

	private static final long serialVersionUID = -2056499099801732598L;
	private int tipo;
	private String id;
	private String nombre;
	private String desc;
	private String url;
	private int puntos;
	private String autorizacion;
	private String requisito;
	private boolean favorito;
	private String nombre_puntos;
	private String inicio;
	/**
	 * Kept as an int flag; istRest_x_dia reads it as true only for 1, while getRest_x_dia returns
	 * the raw value.
	 */
	private int rest_x_dia;
	private String sucursales;
	private String fechamodificacion;
	private String vencimiento;
	private String code;
	private String compania;
	private String webusr;
	private String webpwd;
	private String telefono;
	private String notas;
	private String datasent;
	/**
	 * The int idimagen and the Bitmap imagen are separate fields; neither is derived from the
	 * other.
	 */
	private int idimagen;
	private Bitmap imagen;
	
	/**
	 * Leaves vencimiento, code, compania, webusr, webpwd, telefono, notas, datasent and imagen
	 * null, and idimagen 0. Note that puntos comes after nombre_puntos in the parameter list, and
	 * that sucursal is stored in sucursales.
	 */
	public TarjetaNueva(int tipo, String id, String nombre, String desc, String url,
			String autorizacion, String requisito, String nombre_puntos, int puntos, String inicio,
						boolean fav, int rest_x_dia, String sucursal, String fechamodif) {
		super();
		this.tipo = tipo;
		this.id = id;
		this.nombre = nombre;
		this.desc= desc;
		this.url = url;
		this.puntos = puntos;
		this.autorizacion = autorizacion;
		this.requisito = requisito;
		this.favorito = fav;
		this.nombre_puntos = nombre_puntos;
		this.inicio = inicio;
		this.rest_x_dia = rest_x_dia;
		this.sucursales = sucursal;
		this.fechamodificacion = fechamodif;
	}
	
	/**
	 * Leaves desc, autorizacion, requisito, nombre_puntos, sucursales and fechamodificacion null,
	 * and rest_x_dia 0. An instance built this way needs setSucursales before hasSucursal is
	 * called, since that method dereferences sucursales. tel goes to telefono and imgfavorito goes
	 * to imagen.
	 */
	public TarjetaNueva(int tipo, String id, String nombre, String url, String vencimiento,
			String inicio, String code, String compania, String webusr, String webpwd,
			String tel, String notas, String datasent, int idimagen, int puntos, Bitmap imgfavorito,
			boolean fav) {
		super();
		this.tipo = tipo;
		this.id = id;
		this.nombre = nombre;
		this.url = url;
		this.vencimiento = vencimiento;
		this.inicio = inicio;
		this.code = code;
		this.compania = compania;
		this.webusr = webusr;
		this.webpwd = webpwd;
		this.telefono = tel;
		this.notas = notas;
		this.datasent = datasent;
		this.idimagen = idimagen;
		this.puntos = puntos;
		this.imagen = imgfavorito;
		this.favorito = fav;
	}

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAutorizacion() {
		return autorizacion;
	}

	public void setAutorizacion(String autorizacion) {
		this.autorizacion = autorizacion;
	}

	public String getRequisito() {
		return requisito;
	}

	public void setRequisito(String requisito) {
		this.requisito = requisito;
	}
	
	public Bitmap getImagen() {
		return imagen;
	}

	public void setImagen(Bitmap imagen) {
		this.imagen = imagen;
	}
	
	public String getVencimiento() {
		return vencimiento;
	}

	public void setVencimiento(String vencimiento) {
		this.vencimiento = vencimiento;
	}
	
	public String getInicio() {
		return inicio;
	}

	public void setInicio(String inicio) {
		this.inicio = inicio;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCompania() {
		return compania;
	}

	public void setCompania(String compania) {
		this.compania = compania;
	}

	public String getWebusr() {
		return webusr;
	}

	public void setWebusr(String webusr) {
		this.webusr = webusr;
	}

	public String getWebpwd() {
		return webpwd;
	}

	public void setWebpwd(String webpwd) {
		this.webpwd = webpwd;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getNotas() {
		return notas;
	}

	public void setNotas(String notas) {
		this.notas = notas;
	}

	public String getDatasent() {
		return datasent;
	}

	public void setDatasent(String datasent) {
		this.datasent = datasent;
	}

	public int getIdimagen() {
		return idimagen;
	}

	public void setIdimagen(int idimagen) {
		this.idimagen = idimagen;
	}

	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public boolean isFavorito() {
		return favorito;
	}

	public void setFavorito(boolean favorito) {
		this.favorito = favorito;
	}

	public String getNombre_puntos() {
		return nombre_puntos;
	}

	public void setNombre_puntos(String nombre_puntos) {
		this.nombre_puntos = nombre_puntos;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getSucursales() {
		return sucursales;
	}

	public void setSucursales(String sucursales) {
		this.sucursales = sucursales;
	}

	/**
	 * Only the exact value 1 counts as true; 0, 2 or -1 all give false.
	 */
	public boolean istRest_x_dia() {
		return rest_x_dia == 1;
	}

	public void setRest_x_dia(int rest_x_dia) {
		this.rest_x_dia = rest_x_dia;
	}

	public String getFechamodificacion() {
		return fechamodificacion;
	}

	public void setFechamodificacion(String fechamodificacion) {
		this.fechamodificacion = fechamodificacion;
	}

	/**
	 * sucursales must be non-null. Only the whole string "0" matches every id, even null, so "0,4"
	 * is not treated that way and is checked piece by piece. With "4,9", "9" gives true and "5"
	 * gives false, using exact equality on comma-split pieces with no trimming.
	 */
	public boolean hasSucursal(String idSuc) {
		if (!this.getSucursales().equals("0")) {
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
		// "0" marca todas las sucursales
		else
			return true;
	}

	@Override
	public String toString() {
		// Returns only nombre, which may be null when no name was set.
		return nombre;
	}

	public int getRest_x_dia() {
		return rest_x_dia;
	}

	/**
	 * Joins nombre and id with a hyphen, so nombre "Cafe" and id "17" give "Cafe-17". A null part
	 * appears as "null", and characters in nombre are used as they are.
	 */
	public String getCacheFileName() {
		return getNombre() + "-" + getId();
	}
}
