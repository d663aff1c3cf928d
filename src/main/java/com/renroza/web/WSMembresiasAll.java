/*
 * Fetches a paged list of memberships from the server and hands it to whichever listener was set.
 * onPreExecute can show a progress dialog. doInBackground posts the screen size, the membership
 * and last-id filters, the country and the user to the paginated endpoint, and parses the reply as
 * JSON. onPostExecute closes the dialog and turns the "listado" array into either full
 * TarjetaNueva records or light CustomCard items. Set lastId, membresias and one listener before
 * execute, because doInBackground and onPostExecute read those fields as they stand at that point.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.renroza.database.UserData;
import com.renroza.interfaces.WSMembresiaAllListener;
import com.renroza.interfaces.WSMembresiasHomeListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSMembresiasAll extends AsyncTask<Void, Void, JSONObject> {
	
	Context context;
	/**
	 * When false no dialog is created, so progress stays null and onPostExecute skips the dismiss.
	 */
	boolean showProgress;
	WSMembresiaAllListener membresiaListener;
	WSMembresiasHomeListener homeListener;
	/**
	 * Sent unchanged as lastidmembresia, and membresias as idmembresias; neither value is checked
	 * here.
	 */
	String lastId;
	String membresias;
	
	private ProgressDialog progress;
	
	public WSMembresiasAll(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
		
	}
	
	/**
	 * Joins the stored server base URL with the paginated-list path; with no stored base the
	 * result is the path alone.
	 */
	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_name), 
				Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		
		return prevUrl + context.getString(R.string.ws_getlist_paginado);
	}
	
	public String getLastId() {
		return lastId;
	}

	public void setLastId(String lastId) {
		this.lastId = lastId;
	}

	public String getMembresias() {
		return membresias;
	}

	public void setMembresias(String membresias) {
		this.membresias = membresias;
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		JSONObject object = null;

		// Each name here has its value at the same index in vals, so the two arrays must change
		// together.
		String[] params = { "screen", "idmembresias", "lastidmembresia", "idpais", "idusuario" }; 

		UserData data = new UserData(context);
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		// screen is the default display size written as width x height, e.g. "1080x1920" for a
		// 1080 by 1920 display.
		String[] vals = { d.getWidth() + "x" + d.getHeight(), getMembresias(), getLastId(), data.getIdPais(), BeriaUtils.getUserId(context) }; 

		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();

		// A null reply, or one that is not valid JSON, leaves object null, and onPostExecute then
		// reports error -1.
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
		
		// Closed before any callback runs, so the dialog goes away whatever the outcome.
		if (progress != null && progress.isShowing())
			progress.dismiss();

		if (result != null) {
			try {
				String errorcode = result.getString("errorcode");

				// Only the exact string "0" counts as success; any other code goes to the listener
				// together with errortext.
				if (errorcode.equals("0")) {
					JSONArray array = result.getJSONArray("listado");
					
					// membresiaListener takes precedence: when both listeners are set only it is
					// called, and with neither set the reply is read but nothing is called.
					if (membresiaListener != null) {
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
                            // tipo_membresia must be a numeric string, or the list is an error.
                            int tipoMmb = Integer.parseInt(json.getString("tipo_membresia"));
                            String nomPuntos = json.getString("nombre_puntos");
                            int restxdia = 0;
                            if (json.has("restriccionxdia")){
                                // Case is ignored, so "True" or "TRUE" give 1, while any other
                                // text such as "false" or "1" gives 0; a missing key also leaves
                                // 0.
                                String r = json.getString("restriccionxdia").toLowerCase(Locale.getDefault());
                                if (r.equals("true"))
                                    restxdia = 1;
                                else
                                    restxdia = 0;
                            }
							// Items without idsucursales get "0".
							String idsucursales = "0";
							if (json.has("idsucursales")) {
                                idsucursales = json.getString("idsucursales");
							}
							
							TarjetaNueva mem = new TarjetaNueva(tipoMmb, id, nombre, desc, url, autorizacion, requisito, nomPuntos, 0, "", false,
									restxdia, idsucursales,fechamodificacion);
							lista.add(mem);

                            System.out.println(mem.getFechamodificacion());
						}
						
						// Called once with the whole list, which is empty when listado is empty.
						membresiaListener.successAll(lista);
					} else if (homeListener != null) {
						// This path reads only sid, imagen and nombre, so other fields may be
						// missing without failing the list.
						ArrayList<CustomCard> lista = new ArrayList<CustomCard>();
						
						for (int j=0; j<array.length(); j++) {
							JSONObject json = array.getJSONObject(j);
							String idmmb = json.getString("sid");
							String url = json.getString("imagen");
							String nombre = json.getString("nombre");
							
							CustomCard card = new CustomCard(idmmb, url, nombre);
							lista.add(card);
						}
						
						homeListener.success(lista);

					}
				} else {
					// The server's code is passed through; if errortext is missing, the lookup
					// throws and the catch below reports -1 instead.
					if (membresiaListener != null)
						membresiaListener.error(errorcode, result.getString("errortext"));
					else if (homeListener != null)
						homeListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException | NumberFormatException e) {
				// One missing field or non-numeric type in any item drops the whole list, and no
				// partial result is sent.
				e.printStackTrace();
				
				if (membresiaListener != null)
					membresiaListener.error("-1", "No pudo obtenerse resultados");
				else if (homeListener != null)
					homeListener.error("-1", "No pudo obtenerse resultados");
			}	
		} else {
			if (membresiaListener != null)
				membresiaListener.error("-1", "No pudo obtenerse resultados");
			else if (homeListener != null)
				homeListener.error("-1", "No pudo obtenerse resultados");
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (showProgress) {
			progress = new ProgressDialog(context);
			progress.setTitle("Cargando lista de membresías");
			progress.setMessage("Espere por favor..");
			progress.setIndeterminate(true);
			progress.setIcon(R.drawable.ic_launcher);
			progress.show();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public void setMembresiaListener(WSMembresiaAllListener membresiaListener) {
		this.membresiaListener = membresiaListener;
	}
	
	public void setHomeListener(WSMembresiasHomeListener homeListener) {
		this.homeListener = homeListener;
	}

}
