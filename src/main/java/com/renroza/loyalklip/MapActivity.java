/*
 * Shows branch locations as map markers and frames the camera around a reference point and the
 * nearest branch beyond a minimum distance. Branches arrive as Serializable extras place0 to
 * place(length-1). Each marker is mapped to its branch in theMap, which the info window adapter
 * reads. The camera move waits for the map's first camera change, and then the listener removes
 * itself. When Google Play services are unavailable, a plain message replaces the map.
 */
package com.renroza.loyalklip;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.renroza.customs.SucursalWindowAdapter;
import com.renroza.objects.Sucursal;
import com.renroza.utils.BeriaUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MapActivity extends FragmentActivity {

	GoogleMap mMap;
	double latitud;
	double longitud;
	/**
	 * Branches closer than this, measured by BeriaUtils.locationControl.distanceTo, are never
	 * chosen as the one to frame.
	 */
	final float minDistance=500f;
	/**
	 * Collects the reference point and the chosen branch, and the camera bounds are built from
	 * these two only.
	 */
	LatLngBounds.Builder latngBuilder;
	/**
	 * Maps each marker to its branch, so the info window adapter can show details for a marker.
	 */
	Map<Marker,Sucursal> theMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		latitud = i.getDoubleExtra("latitud", 0);
		longitud = i.getDoubleExtra("longitud", 0);

		// Getting status
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		// Showing status
		if (status == ConnectionResult.SUCCESS) {

			setContentView(R.layout.activity_map);
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			theMap = new HashMap<Marker, Sucursal>();
			
			int length = i.getIntExtra("length", 0);
			Sucursal place;
			latngBuilder=new LatLngBounds.Builder();
			LatLng nears=null;

			float dist=0,currentDist = 0;
			LatLng currentUser;
			
			// A coordinate of 0 counts as missing, and then the first branch becomes the reference
			// point, which needs length of at least 1.
			if (latitud!=0 && longitud!=0)
				currentUser=new LatLng(latitud,longitud);
			else{
				place = (Sucursal) i.getSerializableExtra("place0");
				currentUser=new LatLng(place.getLatitud(), place.getLongitud());
			}
			
			latngBuilder.include(currentUser);

			// Keeps the closest branch farther than minDistance. Example with distances 300, 1200
			// and 800: 300 is skipped, 1200 becomes the first pick, then 800 is smaller and
			// replaces it, so the branch at 800 is framed.
			for (int j = 0; j < length; j++) {
				place = (Sucursal) i.getSerializableExtra("place" + j);

				BitmapFactory.decodeResource(getResources(),
						R.drawable.pin_azul);
				LatLng pos = new LatLng(place.getLatitud(), place.getLongitud());
				Marker marker=mMap.addMarker(new MarkerOptions()
						.title(place.getNombreEmpresa()+" - "+place.getNombre())
						.snippet(place.getDireccion())
						.position(pos)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

				theMap.put(marker, place);
				dist=BeriaUtils.locationControl.distanceTo(pos.latitude, pos.longitude);
				if (nears!=null){
					if (dist > minDistance && dist<currentDist){
						nears=pos;
						currentDist=dist;
					}
				}else{
					if (dist > minDistance){
						nears=pos;
						// Starts the running minimum at the picked branch's distance.
						currentDist=BeriaUtils.locationControl.distanceTo(nears.latitude, nears.longitude);
					}
				}
			}
			
			// The listener runs once, on the first camera change after layout, because bounds with
			// a padding of 50 pixels need the map's size. It then unregisters itself so later user
			// moves are not overridden. Without a pick, the camera just zooms to level 17 around
			// its current target.
			if (nears!=null){				
				latngBuilder.include(nears);
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			        @Override
			        public void onCameraChange(CameraPosition cameraPosition) {
			        	mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latngBuilder.build(), 50));
			            mMap.setOnCameraChangeListener(null);
			        }
			    });
			}else{
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			        @Override
			        public void onCameraChange(CameraPosition cameraPosition) {
			        	mMap.animateCamera(CameraUpdateFactory.zoomTo(17.0f));
			            mMap.setOnCameraChangeListener(null);
			        }
			    });
			}
			
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
				}
			});
			
			// The adapter gets theMap so it can find the branch behind each marker.
			SucursalWindowAdapter infoAdapter = new SucursalWindowAdapter(
					getApplicationContext(),theMap,false);
			mMap.setInfoWindowAdapter(infoAdapter);


		} else {

			TextView text = new TextView(this);
			text.setText("Servicios Google Play no disponibles");
			setContentView(text);
		}

	}
	
	/**
	 * Closes the screen. The View parameter fits the signature of an XML onClick handler.
	 */
	public void back(View v){
		finish();
	}

}
