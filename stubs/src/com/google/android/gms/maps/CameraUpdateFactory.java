// Stand-in for Google Maps Android API v2's CameraUpdateFactory: the camera moves the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, 0);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, null, zoom);
	}
}
