/*
 * Lists the promotions of one membership and delivers them as Promo objects with their like state
 * and like count. The user id is read from preferences once, in the constructor. idMembresia, the
 * country and the screen size are read when doInBackground runs. onPostExecute parses the
 * "promociones" array and calls the listener with the list, the server error, or -1.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.renroza.database.UserData;
import com.renroza.interfaces.WSPromoListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Promo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSPromos extends AsyncTask<Void, Void, JSONObject> {

	Context context;
	WSPromoListener promoListener;
	String idMembresia;
	String idUsuario;
	
	public WSPromos(Context context) {
		this.context = context;
		
		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		
		// Captured at construction, so a user id stored later is not seen by this task; "0" is
		// used when none is stored.
		idUsuario = settings.getString(context.getString(R.string.pref_user_id), "0");
	}
	
	public String getIdMembresia() {
		return idMembresia;
	}

	public void setIdMembresia(String idMembresia) {
		this.idMembresia = idMembresia;
	}
	
	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_name), 
				Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		
		return prevUrl + context.getString(R.string.ws_promoxmmb_list);
	}
	
	@Override
	protected JSONObject doInBackground(Void... arg0) {
		JSONObject object = null;
		
		String[] params = { "screen", "idmembresia", "idpais", "idusuario"};

		UserData data = new UserData(context);
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		// screen is width x height of the default display; idMembresia is read here, so set it
		// before execute.
		String[] vals = { d.getWidth() + "x" + d.getHeight(), getIdMembresia(), data.getIdPais(), idUsuario };

		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();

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

				if (errorcode.equals("0")) {
					JSONArray array = result.getJSONArray("promociones");
					
					ArrayList<Promo> lista = new ArrayList<Promo>();
					
					for (int j=0; j<array.length(); j++) {
						JSONObject json = array.getJSONObject(j);
						
						String id = json.getString("idpromo");
						String url = json.getString("imagen");
						boolean liked = false;
						int likesCount = 0;
						// Only the exact string "0" means not liked; any other value, e.g. "1" or
						// "true", means liked, and a missing key also means not liked.
						if (json.has("like")) {
							if (json.getString("like").equals("0"))
								liked = false;
							else
								liked = true;
						}
						
						// A missing likesCount leaves the count at 0.
						if (json.has("likesCount")) {
							likesCount = Integer.parseInt(json.getString("likesCount"));
						}
						
						Promo promo = new Promo(id, url, likesCount, liked);
						lista.add(promo);
					}
					
					// With no listener set, the parsed list is dropped.
					if (promoListener != null)
						promoListener.success(lista);
				} else {
					if (promoListener != null)
						promoListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
				if (promoListener != null)
					promoListener.error("-1", "No pudo obtenerse resultados");
			}	
		} else {
			if (promoListener != null)
				promoListener.error("-1", "No pudo obtenerse resultados");
		}
	}
	
	public void setPromoListener(WSPromoListener listener) {
		this.promoListener = listener;
	}
}
