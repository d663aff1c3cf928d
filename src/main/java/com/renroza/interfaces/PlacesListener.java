/*
 * Callback receiving the array of Place objects from a places request.
 */
package com.renroza.interfaces;

import com.renroza.objects.Place;

public interface PlacesListener {
	public void placesReceived(Place[] places);
}
