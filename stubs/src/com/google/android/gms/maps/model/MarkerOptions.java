// Stand-in for Google Maps Android API v2's MarkerOptions: what a new marker shows and where.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	String title;
	String snippet;
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions() {
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
