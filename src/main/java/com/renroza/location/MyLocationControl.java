/*
 * Tracks the device location through Android's LocationManager: the constructor registers for
 * network updates, and for GPS updates and GPS status events only when Wi-Fi is not connected.
 * Each location update is cached in shared preferences, while getLatitud, getLongitud and
 * distanceTo read the manager's last known fixes instead. GPS status events are stored in
 * gpsStatus and forwarded to an optional MainLocationListener, and setMainLocationListener replays
 * the latest state to a listener attached later. stopService unregisters both the location updates
 * and the status listener.
 */
package com.renroza.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.renroza.interfaces.MainLocationListener;
import com.renroza.loyalklip.R;

public class MyLocationControl implements LocationListener,
		android.location.GpsStatus.Listener {

	Context context;
	/**
	 * True after a GPS first fix and false again once GPS stops; a STARTED event leaves it
	 * unchanged.
	 */
	boolean gps;
	boolean network;
	LocationManager locationManager;
	MainLocationListener mainLocationListener;
	/**
	 * Last GpsStatus event other than satellite status, or -1 while none has arrived.
	 */
	int gpsStatus;
	/** Whether startService registered the GPS status listener, so stopService removes it. */
	boolean gpsStatusListening;
	/**
	 * Keys for the cached coordinates, each stored as the raw long bits of its double.
	 */
	public static final String PREF_LOCATION_LAT = "LAST_LOCATION_LAT";
	public static final String PREF_LOCATION_LON = "LAST_LOCATION_LON";

	public MyLocationControl(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		gps = false;
		network = true;
		gpsStatus = -1;
		// Registration starts before any listener is set, so every callback that reports to
		// mainLocationListener checks it for null first.
		startService();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Comienza caché de la ultima ubicación

		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// SharedPreferences has no double type, so the bits go in as a long and must be read back
		// with Double.longBitsToDouble.
		editor.putLong(PREF_LOCATION_LAT, Double.doubleToRawLongBits(lat));
		editor.putLong(PREF_LOCATION_LON, Double.doubleToRawLongBits(lon));
		editor.commit();

		// Fin caché de la ultima ubicación

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only a disabled GPS provider is reported; a disabled network provider triggers nothing.
		if (mainLocationListener != null) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				mainLocationListener.gpsDisabled();
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void startService() {
		 // Requesting only providers present on the device; minTime and minDistance of 0 ask for
		 // every available update.
		 if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
		 locationManager.requestLocationUpdates(
		 LocationManager.NETWORK_PROVIDER, 0, 0, this);
		 }
		 // GPS only when there is no Wi-Fi connection
		 if(!hayWifi()){
			 if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				 locationManager.requestLocationUpdates(
						 LocationManager.GPS_PROVIDER, 0, 0, this);
				 locationManager.addGpsStatusListener(this);
				 gpsStatusListening = true;
			}
		 }

	}

	public void stopService() {
		locationManager.removeUpdates(this);
		// The status listener is added only on the GPS branch of startService, so the flag keeps
		// its removal paired with that registration.
		if (gpsStatusListening) {
			locationManager.removeGpsStatusListener(this);
			gpsStatusListening = false;
		}
	}

	public MainLocationListener getMainLocationListener() {
		return mainLocationListener;
	}

	public void setMainLocationListener(MainLocationListener locationListener) {
		this.mainLocationListener = locationListener;
		// With Wi-Fi the listener gets only hayWifi and no GPS state; without it the stored event
		// is replayed, so a stored GPS_EVENT_FIRST_FIX calls gpsStarted.
		if(hayWifi()){
			mainLocationListener.hayWifi();
		}else{
			if (gpsStatus != -1) {
				switch (gpsStatus) {
				case GpsStatus.GPS_EVENT_STARTED:
					mainLocationListener.gpsEnabled();
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					mainLocationListener.gpsDisabled();
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					mainLocationListener.gpsStarted();
					break;
				}
			}else {
				// No status event has arrived yet, so GPS is reported as off.
				mainLocationListener.gpsDisabled();
			}
		}
	}
	
	
	public double getLatitud(){
		// Stays 0, which the maps read as no fix, when neither provider has a last known fix.
		double lat = 0;
		// With Wi-Fi the network fix is tried first, otherwise the GPS fix; the network fix is the
		// fallback in both cases.
		String provider = (hayWifi())?LocationManager.NETWORK_PROVIDER:LocationManager.GPS_PROVIDER;
		Location loc = locationManager.getLastKnownLocation(provider);
		
		if (loc != null) {
			lat = loc.getLatitude();
		}else{
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc != null){
				lat = loc.getLatitude();
			}
		}
		
		return lat;
	}
	
	public double getLongitud(){
		// Same provider choice and network fallback as getLatitud; stays 0 when neither provider
		// has a fix.
		double lon = 0;
		
		String provider = (hayWifi())?LocationManager.NETWORK_PROVIDER:LocationManager.GPS_PROVIDER;
		Location loc = locationManager.getLastKnownLocation(provider);
		
		if (loc != null) {
			lon = loc.getLongitude();
		}else{
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc != null){
				lon = loc.getLongitude();
			}
		}
		return lon;
		
	}

	/**
	 * Prefers the network fix and falls back to GPS; returns 0 metres when neither provider has a
	 * last known fix.
	 */
	public float distanceTo(double lat, double lon) {
		float distance = 0;
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc == null) {
			loc = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (loc != null) {
			// The provider string only labels this built point; its coordinates come from the
			// arguments.
			Location location = new Location("Destino");
			location.setLatitude(lat);
			location.setLongitude(lon);
			distance = loc.distanceTo(location);
		}
		return distance;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Kept so that a listener set later gets the latest state; satellite updates are no state.
		if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) gpsStatus = event;
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			if (mainLocationListener != null) {
				mainLocationListener.gpsEnabled();
			}
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			if (mainLocationListener != null) {
				mainLocationListener.gpsDisabled();
			}
			gps = false;
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			gps = true;
			if(mainLocationListener != null){
					mainLocationListener.gpsStarted();
			}
			break;
		}

	}
	
	private boolean hayWifi(){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when a Wi-Fi network is connected, not when it is merely available.
		return info.isConnected();
	}

}
