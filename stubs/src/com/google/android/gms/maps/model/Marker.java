// Stand-in for Google Maps Android API v2's Marker: a marker that a GoogleMap keeps. Equal only to
// itself, so it can key a map, as in Play services.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String title;
	private final String snippet;

	/** GoogleMap.addMarker makes markers; the app does not. */
	public Marker(MarkerOptions options) {
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
