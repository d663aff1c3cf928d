/*
 * Shows a list of branches on a Google map, each as a marker, and opens a check-in dialog when a
 * marker's info window is tapped. The branches arrive as serialized intent extras "place0" up to
 * "place(length-1)". An optional "latitud"/"longitud" pair sets the starting centre. While the
 * markers are added, the loop also picks one point to frame with the centre. The
 * Marker-to-Sucursal map it fills is shared with the info-window adapter and the click listener,
 * so both can resolve a tapped marker to its branch. After the first camera change, the view is
 * fitted once to the chosen frame.
 */
package com.renroza.loyalklip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.renroza.customs.SucursalWindowAdapter;
import com.renroza.dialogs.CheckinDialog;
import com.renroza.objects.Sucursal;
import com.renroza.utils.BeriaUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MapSucursalActivity extends FragmentActivity {
	GoogleMap mMap;
	/**
	 * Filled only in onCreate, one entry per added marker; the info-window adapter and the click
	 * listener both look markers up here.
	 */
	Map<Marker,Sucursal> theMap;
	/**
	 * Lower bound, in the units returned by locationControl.distanceTo, for a branch to be used
	 * when framing the map.
	 */
	final float minDistance=500;
	/**
	 * Holds the start point and, when one is found, the chosen branch; its bounds are built when
	 * the camera is first fitted.
	 */
	LatLngBounds.Builder latngBuilder;
	/**
	 * Last check-in dialog opened; it stays null until a marker's info window is tapped.
	 */
	CheckinDialog dialogo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent=getIntent();
		// Anything other than SUCCESS skips all map setup and shows only a text message, so mMap
		// and the other fields stay null in that case.
		int status=GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		double latitud=intent.getDoubleExtra("latitud", 0);
		double longitud=intent.getDoubleExtra("longitud", 0);
		
		if(status==ConnectionResult.SUCCESS){
			setContentView(R.layout.activity_map);
			mMap=((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			int length=intent.getIntExtra("length", 0);
			theMap=new HashMap<Marker, Sucursal>();
			latngBuilder=new LatLngBounds.Builder();
			LatLng furtherPoint=null;
			float furtherDistance=0;
			
			
			LatLng firstPoint;
			// A missing extra reads as 0, so the map is centred on the given point only when both
			// coordinates are non-zero. Otherwise it falls back to "place0", which must then be
			// present.
			if(latitud!=0 && longitud!=0){
				firstPoint=new LatLng(latitud,longitud);
			}else{
				Sucursal sucursal=(Sucursal) intent.getSerializableExtra("place0");
				firstPoint=new LatLng(sucursal.getLatitud(),sucursal.getLongitud());
			}
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(firstPoint).zoom(12).build()));
			mMap.setMyLocationEnabled(true);
			latngBuilder.include(firstPoint);
			
			// Expects "place0" through "place(length-1)" to be present; a length of 0 adds no
			// markers.
			for(int i=0; i<length; i++){
				Sucursal sucursal=(Sucursal) intent.getSerializableExtra("place"+i);
				Bitmap mIconMarker=BitmapFactory.decodeResource(getResources(), R.drawable.pin_azul);
				LatLng ltlg=new LatLng(sucursal.getLatitud(),sucursal.getLongitud());
				Marker mark=mMap.addMarker(new MarkerOptions()
					.title(sucursal.getNombreEmpresa()+" - "+sucursal.getNombre())
					.snippet(sucursal.getDireccion())
					.position(ltlg)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
					
				theMap.put(mark, sucursal);
				
				// Keeps the nearest branch whose distance from the current location exceeds
				// minDistance. For distances 300, 900 and 700, the first is skipped, 900 is taken,
				// and then 700 replaces it.
				float thisDistance=BeriaUtils.locationControl.distanceTo(ltlg.latitude, ltlg.longitude);
				if(furtherPoint!=null){
					if(thisDistance>minDistance && thisDistance<furtherDistance){//Nearer than the last one, get this one
						furtherPoint=ltlg;
						furtherDistance=thisDistance;
					}
				}
				else{//First point far enough
					if(thisDistance>minDistance){
						furtherPoint=ltlg;
						furtherDistance=BeriaUtils.locationControl.distanceTo(furtherPoint.latitude, furtherPoint.longitude);
					}
				}
			}
			if(furtherPoint!=null){//if there is a point far enough we autosize
				latngBuilder.include(furtherPoint);
				// Registered as a one-shot listener, so the bounds fit runs after the camera first
				// settles on the initial position rather than inside onCreate.
				mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition arg0) {
		                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latngBuilder.build(), 50));
		 
		                // Remove listener to prevent position reset on camera move.
		                mMap.setOnCameraChangeListener(null);
					}
				});
			}else{//if not let's close in
				// With no branch beyond minDistance, the view only zooms in on the start point.
				mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition arg0) {
		                mMap.animateCamera(CameraUpdateFactory.zoomTo(17));
		 
		                // Remove listener to prevent position reset on camera move.
		                mMap.setOnCameraChangeListener(null);
					}
				});
			}
			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker arg0) {
					final Sucursal suc=theMap.get(arg0);
					// The activity must sit two levels inside a MyTabsActivity; otherwise the cast
					// fails.
					dialogo = new CheckinDialog((MyTabsActivity)getParent().getParent(), suc);
					dialogo.show();
				}
			});
			
			SucursalWindowAdapter adapter=new SucursalWindowAdapter(getApplicationContext(),theMap,true);
			mMap.setInfoWindowAdapter(adapter);
		}else{
			TextView txt=new TextView(this);
			txt.setText("Servicios Google Play no disponibles");
			setContentView(txt);
		}

	}
	/**
	 * Forwards completion to the open check-in dialog; it does nothing when no dialog exists or
	 * the dialog is no longer showing.
	 */
	public void dialogFinished(){
		if(dialogo!=null && dialogo.isShowing()){
			dialogo.finishTwitter();
		}
	}
	public void back(View v){
		finish();
	}
	/**
	 * Same two-level parent chain as the dialog; it returns the tab host's context.
	 */
	public Context getTabsContext(){
		MyTabsActivity mytabs=(MyTabsActivity)getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	/**
	 * Forwards the share request only to a dialog that is still showing.
	 */
	public void publishFaceCheckin(){
		if(dialogo!=null && dialogo.isShowing()){
			dialogo.shareFace();
		}
	}
}
