/*
 * Plain mutable record for one entry: a reward id and name, a card id, the esAbono flag, an
 * integer puntos amount and a fecha string. The constructor stores its six arguments as given,
 * with no checks, and toString lists all of them.
 */
package com.renroza.objects;

public class Movimiento {
	
	String idReward;
	String nombreReward;
	String idTarjeta;
	boolean esAbono;
	int puntos;
	/**
	 * Kept as free text and never parsed, so any format the caller passes is stored unchanged.
	 */
	String fecha;


	/**
	 * nombreReward is the second parameter but is assigned last; the order of the assignments has
	 * no effect because each field is set exactly once.
	 */
	public Movimiento(String idReward, String nombreReward,
					  String idTarjeta, boolean esAbono, int puntos, String fecha) {
		super();
		this.idReward = idReward;
		this.idTarjeta = idTarjeta;
		this.esAbono = esAbono;
		this.puntos = puntos;
		this.fecha = fecha;
		this.nombreReward = nombreReward;
	}

	public String getIdReward() {
		return idReward;
	}

	public void setIdReward(String idReward) {
		this.idReward = idReward;
	}

	public String getIdTarjeta() {
		return idTarjeta;
	}

	public void setIdTarjeta(String idTarjeta) {
		this.idTarjeta = idTarjeta;
	}

	public boolean esAbono() {
		return esAbono;
	}

	public void setEsAbono(boolean esAbono) {
		this.esAbono = esAbono;
	}

	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getNombreReward() {
		return nombreReward;
	}
	
	public void setNombreReward(String nombreReward) {
		this.nombreReward = nombreReward;
	}

	@Override
	public String toString() {
		return "Movimiento [idReward=" + idReward + ", nombreReward="
				+ nombreReward + ", idTarjeta=" + idTarjeta + ", esAbono="
				+ esAbono + ", puntos=" + puntos + ", fecha=" + fecha + "]";
	}
}
