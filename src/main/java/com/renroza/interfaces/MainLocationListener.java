/*
 * Callbacks MyLocationControl uses to report GPS state changes and a Wi-Fi connection.
 */
package com.renroza.interfaces;

public interface MainLocationListener {
	public void gpsDisabled();
	public void gpsEnabled();
	public void gpsStarted();
	public void hayWifi();
}
