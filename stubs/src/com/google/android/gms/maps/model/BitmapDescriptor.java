// Stand-in for Google Maps Android API v2's BitmapDescriptor: a marker's icon, here only its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
