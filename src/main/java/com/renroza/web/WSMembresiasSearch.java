/*
 * Searches memberships by a text and returns the matches as TarjetaNueva records. onPreExecute
 * always shows a progress dialog. doInBackground posts the screen size, the search text, the ids
 * from TarjetaData.querTarjetasIds, the country and the user. onPostExecute closes the dialog and
 * parses "listado" field by field, then calls successAll once, or calls error with the server's
 * code or -1. The text and the listener are read only when the task runs, so set them before
 * execute.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.interfaces.WSMembresiaAllListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSMembresiasSearch extends AsyncTask<Void, Void, JSONObject> {
	
	Context context;
	WSMembresiaAllListener membresiaListener;
	
	private ProgressDialog progress;
	
	/**
	 * Sent as the membresia parameter; it is not trimmed or checked for empty here.
	 */
	String texto;
	
	public WSMembresiasSearch(Context context) {
		this.context = context;
	}
	
	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		
		return prevUrl + context.getString(R.string.ws_membresia_search);
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
	
	public void setMembresiaListener(WSMembresiaAllListener membresiaListener) {
		this.membresiaListener = membresiaListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Unlike WSMembresiasAll there is no flag: every search shows the dialog, and
		// onPostExecute is the only place it is closed.
		progress = new ProgressDialog(context);
		progress.setTitle("Buscando membresías");
		progress.setMessage("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		JSONObject object = null;

		String[] params = { "screen", "membresia", "idmembresias", "idpais", "idusuario"};

		UserData data = new UserData(context);
		TarjetaData dataTars = new TarjetaData(context);
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		// Values line up by index with params; screen is width x height of the default display,
		// e.g. "720x1280".
		String[] vals = { d.getWidth() + "x" + d.getHeight(), getTexto(), dataTars.querTarjetasIds(), data.getIdPais(), BeriaUtils.getUserId(context) };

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
		
		if (progress != null && progress.isShowing())
			progress.dismiss();

		if (result != null) {
			try {
				String errorcode = result.getString("errorcode");

				// Only "0" is success; other codes are passed on with errortext.
				if (errorcode.equals("0")) {
					JSONArray array = result.getJSONArray("listado");
					
					ArrayList<TarjetaNueva> lista = new ArrayList<TarjetaNueva>();
					
					for (int j=0; j<array.length(); j++) {
						JSONObject json = array.getJSONObject(j);
						
						String id = json.getString("sid");
						String nombre = json.getString("nombre");
						String url = json.getString("imagen");
						String desc = json.getString("desc");
						String autorizacion = json.getString("autorizacion");
						String requisito = json.getString("requisito");
                        String fechamodificacion = json.getString("fechamodif");
                        // A non-numeric tipo_membresia throws NumberFormatException, which is
                        // caught below, so the whole result becomes error -1.
                        int tipoMmb = Integer.parseInt(json.getString("tipo_membresia"));
                        String nomPuntos = json.getString("nombre_puntos");
                        int restxdia = 0;
                        if (json.has("restriccionxdia")){
                            // Matched without regard to case, so "TRUE" gives 1; any other text,
                            // or a missing key, gives 0.
                            String r = json.getString("restriccionxdia").toLowerCase(Locale.getDefault());
                            if (r.equals("true"))
                                restxdia = 1;
                            else
                                restxdia = 0;
                        }
						// Defaults to "0" when the key is absent.
						String idsucursales = "0";
						if (json.has("idsucursales")) {
							 idsucursales = json.getString("idsucursales");
						}
						
						TarjetaNueva mem = new TarjetaNueva(tipoMmb, id, nombre, desc, url, autorizacion, requisito, nomPuntos,0,"",false,
								restxdia, idsucursales, fechamodificacion);
						lista.add(mem);
					}
					
					// Called once with the whole list, which is empty when listado is empty; with
					// no listener set the list is dropped.
					if (membresiaListener != null)
						membresiaListener.successAll(lista);
				} else {
					if (membresiaListener != null)
						membresiaListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
				
				if (membresiaListener != null)
					membresiaListener.error("-1", "No pudo obtenerse resultados");
			}	
		} else {
			if (membresiaListener != null)
				membresiaListener.error("-1", "No pudo obtenerse resultados");
		}
	}

}
