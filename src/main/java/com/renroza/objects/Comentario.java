package com.renroza.objects;

/**
 * A user's rating: its date, text and number of stars.
 */
public class Comentario {

	private String id;
	private String fecha;
	private String comment;
	private int numStars;

	public Comentario(String id, String fecha, String comment, int numStars) {
		super();
		this.id = id;
		this.fecha = fecha;
		this.comment = comment;
		this.numStars = numStars;
	}

	public String getFecha() {
		return fecha;
	}

	public String getComment() {
		return comment;
	}

	public int getNumStars() {
		return numStars;
	}
}
