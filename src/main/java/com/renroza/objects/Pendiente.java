package com.renroza.objects;

/**
 * A queued transaction that the server has not confirmed yet. tipo is 0 for a credit (abono) and
 * 1 for a redemption; id is the row id that TarjetaData.deletePendiente takes.
 */
public class Pendiente {

	private int id;
	private String idUsuario;
	private String idRecompensa;
	private String idSucursal;
	private String idMembresia;
	private String codigo;
	private int tipo;
	private int cantidad;

	public Pendiente(int id, String idUsuario, String idRecompensa, String idSucursal,
			String idMembresia, String codigo, int tipo, int cantidad) {
		super();
		this.id = id;
		this.idUsuario = idUsuario;
		this.idRecompensa = idRecompensa;
		this.idSucursal = idSucursal;
		this.idMembresia = idMembresia;
		this.codigo = codigo;
		this.tipo = tipo;
		this.cantidad = cantidad;
	}

	public int getId() {
		return id;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

	public String getIdRecompensa() {
		return idRecompensa;
	}

	public String getIdSucursal() {
		return idSucursal;
	}

	public String getIdMembresia() {
		return idMembresia;
	}

	public String getCodigo() {
		return codigo;
	}

	public int getTipo() {
		return tipo;
	}

	public int getCantidad() {
		return cantidad;
	}
}
