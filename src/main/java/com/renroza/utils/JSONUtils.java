/*
 * Parses JSON whose "results" array holds objects with "name" and "geometry"."location"
 * "lat"/"lng" into Place objects in the same order. A missing key or wrong type is printed and
 * gives null, not a partly filled array.
 */
package com.renroza.utils;

import com.renroza.objects.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static Place[] getPlaces(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			JSONArray resJSON = jObj.getJSONArray("results");

			Place[] places = new Place[resJSON.length()];
			for(int i = 0; i < resJSON.length(); i++){
				JSONObject placeJson = resJSON.getJSONObject(i);

				String nombre = placeJson.getString("name");

				JSONObject locJson = placeJson.getJSONObject("geometry").getJSONObject("location");
				double lat = locJson.getDouble("lat");
				double lon = locJson.getDouble("lng");

				places[i] = new Place(nombre, lat, lon);
			}

			return places;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
