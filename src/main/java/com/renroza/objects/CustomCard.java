package com.renroza.objects;

public class CustomCard {

	String idimagen;
	String url;
	String nombre;
	String cacheKey;
	
	public CustomCard(String idimagen, String url, String nombre) {
		super();
		this.idimagen = idimagen;
		this.url = url;
		this.nombre = nombre;
		// cacheKey starts as an empty string, not null, so getCacheKey returns null only after
		// setCacheKey(null).
		this.cacheKey = "";
	}

	//region Getters & Setters
	public String getIdimagen() {
		return idimagen;
	}
	
	public void setIdimagen(String idimagen) {
		this.idimagen = idimagen;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public String getCacheKey() {
		return cacheKey;
	}
	
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	//endregion

	@Override
	public String toString() {
		// Example: nombre "Tienda" and idimagen "7" give "Tienda (7)".
		return nombre + " (" + idimagen + ")";
	}
}
