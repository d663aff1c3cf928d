/*
 * Holds one history line's reward, amount and date as ready strings. They are set once in the
 * constructor and only read afterwards, with no parsing or checks.
 */
package com.renroza.objects;

/**
 * One line of the transaction history, as display text.
 */
public class Transaccion {

	private String recompensa;
	private String cantidad;
	private String fecha;

	public Transaccion(String recompensa, String cantidad, String fecha) {
		super();
		this.recompensa = recompensa;
		this.cantidad = cantidad;
		this.fecha = fecha;
	}

	public String getRecompensa() {
		return recompensa;
	}

	public String getCantidad() {
		return cantidad;
	}

	public String getFecha() {
		return fecha;
	}
}
