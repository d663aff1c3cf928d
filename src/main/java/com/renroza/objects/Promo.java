package com.renroza.objects;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A promotion with its like state. The bitmap is null until it is loaded, and the two buttons are
 * the views currently showing this promo in the gallery.
 */
public class Promo {

	private String id;
	private String url;
	private int likes;
	private boolean liked;
	private Bitmap bitmap;
	private View botonShare;
	private View botonLike;

	public Promo(String id, String url, int likes, boolean liked) {
		super();
		this.id = id;
		this.url = url;
		this.likes = likes;
		this.liked = liked;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public View getBotonShare() {
		return botonShare;
	}

	public void setBotonShare(View botonShare) {
		this.botonShare = botonShare;
	}

	public View getBotonLike() {
		return botonLike;
	}

	public void setBotonLike(View botonLike) {
		this.botonLike = botonLike;
	}
}
