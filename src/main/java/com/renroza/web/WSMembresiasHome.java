/*
 * Loads the memberships shown on the home screen, either recent ones or ones near a given
 * position, and passes them to one listener as CustomCard items. setRecientes chooses both the
 * endpoint in getUrl and the parameters in doInBackground. Call it before execute, and for the
 * nearby case also call setSlat and setSlon. onPostExecute reads the "membresias" array and
 * reports success, a server error, or -1 when the reply is missing or malformed. With no listener
 * set, nothing is reported.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.UserData;
import com.renroza.interfaces.WSMembresiasHomeListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSMembresiasHome extends AsyncTask<Void, Void, JSONObject> {
	
	Context context;
	/**
	 * Defaults to false, which selects the nearby query.
	 */
	boolean recientes;
	WSMembresiasHomeListener membresiaListener;
	int cantidad;
	/**
	 * Both coordinates default to 0.0 and are sent as Double.toString text, e.g. -12.05 becomes
	 * "-12.05".
	 */
	double slat;
	double slon;

	public WSMembresiasHome(Context context) {
		this.context = context;
	}

	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_name), 
				Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		
		// recientes must already hold its final value here, because doInBackground calls this
		// after choosing params from the same flag.
		return prevUrl + (recientes ? context.getString(R.string.ws_getlist_home) : context.getString(R.string.ws_getlist_cercanas));
	}

	public int getCantidad() {
		return cantidad;
	}

	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}

	public double getSlat() {
		return slat;
	}

	public void setSlat(double slat) {
		this.slat = slat;
	}
	
	public double getSlon() {
		return slon;
	}

	public void setSlon(double slon) {
		this.slon = slon;
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		JSONObject object = null;
		
		UserData data = new UserData(context);
		String idpais = data.getIdPais();
		
		String params[] = null;
		String vals[] = null;
		
		if (recientes) {
			// The recent query sends only country and user; position and distance are left out.
			params = new String[] { "idpais", "idusuario" };
			vals = new String[] { idpais, BeriaUtils.getUserId(context) };
		} else {
			SharedPreferences prefs = context.getSharedPreferences(
					context.getString(R.string.pref_name),
					Context.MODE_PRIVATE);
			// The stored distance defaults to 5 and is multiplied by 1000 before sending, so 5 is
			// sent as "5000".
			int distancia = prefs.getInt(
					context.getString(R.string.pref_seg_seek_distancia), 5);
			
			params = new String[] { "slat", "slon", "distancia", "idpais", "idusuario" };
			vals = new String[] { Double.toString(getSlat()), Double.toString(getSlon()), 
					Integer.toString((distancia*1000)), idpais, BeriaUtils.getUserId(context) };
		}
		
		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();
		
		// A null or non-JSON reply leaves object null, which onPostExecute reports as error -1.
		if (resp != null) {
			try {
				object = new JSONObject(resp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		if (result != null) {
			try {
				String errorcode = result.getString("errorcode");
				
				// Only the exact string "0" is success; other codes go to the listener with
				// errortext.
				if (errorcode.equals("0")) {
					JSONArray array = result.getJSONArray("membresias");
					
					ArrayList<CustomCard> lista = new ArrayList<CustomCard>();
					
					for (int j=0; j<array.length(); j++) {
						JSONObject json = array.getJSONObject(j);
						// Items here use the idmembresia and thumbnail keys, not the sid and
						// imagen keys read by WSMembresiasAll; a missing key in any item fails the
						// whole list.
						CustomCard card = new CustomCard(json.getString("idmembresia"), json.getString("thumbnail"), json.getString("nombre"));
						lista.add(card);
					}
					
					if (membresiaListener != null)
						membresiaListener.success(lista);
				} else {
					if (membresiaListener != null)
						membresiaListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
				if (membresiaListener != null)
					membresiaListener.error("-1", "No pudo obtenerse resultados");
			}
		} else {
			if (membresiaListener != null)
				membresiaListener.error("-1", "No pudo obtenerse resultados");
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public void setMembresiaListener(WSMembresiasHomeListener membresiaListener) {
		this.membresiaListener = membresiaListener;
	}

	/**
	 * True si busca recientes, false si busca cercanas
	 * @param recientes
	 */
	public void setRecientes(boolean recientes) {
		this.recientes = recientes;
	}

}
