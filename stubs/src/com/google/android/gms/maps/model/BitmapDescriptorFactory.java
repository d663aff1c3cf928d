// Stand-in for Google Maps Android API v2's BitmapDescriptorFactory: the default marker of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
