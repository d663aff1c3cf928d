// Stand-in for Google Maps Android API v2's CameraUpdate: a camera move that a GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final float zoom;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, float zoom) {
		this.position = position;
		this.bounds = bounds;
		this.zoom = zoom;
	}

	/**
	 * The camera after this move. Bounds are centred, with the zoom at which their larger span fills
	 * about the width of the world at zoom 0 (the padding is not measured).
	 */
	CameraPosition apply(CameraPosition current) {
		if (position != null) {
			return position;
		}
		if (bounds != null) {
			LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
					(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
			double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
					bounds.northeast.longitude - bounds.southwest.longitude);
			float fit = span > 0 ? (float) (Math.log(360 / span) / Math.log(2)) : 21;
			return CameraPosition.builder().target(center).zoom(Math.max(2, Math.min(21, fit))).build();
		}
		return CameraPosition.builder().target(current.target).zoom(zoom).build();
	}
}
