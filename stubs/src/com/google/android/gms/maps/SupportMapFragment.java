// Stand-in for Google Maps Android API v2's SupportMapFragment: a support Fragment whose view lists the
// map instead of drawing it: the camera, then one button per marker (its title). Tapping a marker's
// button shows its info window below, made by the map's InfoWindowAdapter (getInfoWindow, else
// getInfoContents, else title and snippet); a tap anywhere on the info window calls the
// OnInfoWindowClickListener, since Play services shows the window as a picture.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private TextView cameraText;
	private LinearLayout markerList;
	private FrameLayout infoWindowFrame;

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		cameraText = new TextView(context);
		root.addView(cameraText);
		markerList = new LinearLayout(context);
		markerList.setOrientation(LinearLayout.VERTICAL);
		root.addView(markerList);
		infoWindowFrame = new FrameLayout(context);
		root.addView(infoWindowFrame);
		showMap();
		// The map is "loaded": its first camera change.
		getMap().postCameraChange();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cameraText = null;
		markerList = null;
		infoWindowFrame = null;
	}

	void showMap() {
		if (markerList == null) {
			return;
		}
		GoogleMap map = getMap();
		cameraText.setText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f",
				map.camera.target.latitude, map.camera.target.longitude, map.camera.zoom));
		markerList.removeAllViews();
		for (final Marker marker : map.markers) {
			Button button = new Button(markerList.getContext());
			button.setText(marker.getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInfoWindow(marker);
				}
			});
			markerList.addView(button);
		}
	}

	private void showInfoWindow(final Marker marker) {
		GoogleMap map = getMap();
		View window = null;
		if (map.infoWindowAdapter != null) {
			window = map.infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = map.infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			LinearLayout layout = new LinearLayout(infoWindowFrame.getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(infoWindowFrame.getContext());
			title.setText(marker.getTitle());
			layout.addView(title);
			TextView snippet = new TextView(infoWindowFrame.getContext());
			snippet.setText(marker.getSnippet());
			layout.addView(snippet);
			window = layout;
		}
		clickAsWindow(window, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleMap.OnInfoWindowClickListener listener = getMap().infoWindowClickListener;
				if (listener != null) {
					listener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindowFrame.removeAllViews();
		infoWindowFrame.addView(window);
	}

	private static void clickAsWindow(View view, View.OnClickListener listener) {
		view.setOnClickListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				clickAsWindow(group.getChildAt(i), listener);
			}
		}
	}
}
