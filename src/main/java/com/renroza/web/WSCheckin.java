/*
 * Sends a check-in in the same three steps as the other WS tasks. onPreExecute shows a progress
 * dialog. doInBackground makes a blocking POST of the user, branch, company and position.
 * onPostExecute closes the dialog and gives the listener success on errorcode "0", or an error
 * otherwise. Nothing is stored locally. The setters fill fields that only doInBackground reads, so
 * they must be called before execute.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the user's check-in at a branch, with the position the device reports as slat and slon
 * (0 when it is unknown). idmembresia is what CheckinDialog passes: the branch's company id.
 */
public class WSCheckin extends AsyncTask<Void, Void, JSONObject> {
	Context context;
	private ProgressDialog progress;
	String idSucursal;
	String idMembresia;
	/**
	 * If latitud and longitud are never set, they stay 0.0 and are sent as "0.0".
	 */
	double latitud;
	double longitud;
	WSGenericListener genericListener;

	public WSCheckin(Context context) {
		this.context = context;
	}

	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_checkin);
	}

	public void setIdSucursal(String idSucursal) {
		this.idSucursal = idSucursal;
	}

	public void setIdMembresia(String idMembresia) {
		this.idMembresia = idMembresia;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public void setGenericListener(WSGenericListener genericListener) {
		this.genericListener = genericListener;
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String idUsuario = prefs.getString(context.getString(R.string.pref_user_id), "0");
		String[] params = { "idusuario", "idsucursal", "idmembresia", "slat", "slon" };
		// The coordinates go out as Double.toString text; for example, a latitude of -33.45 is
		// sent as "-33.45".
		String[] vals = { idUsuario, idSucursal, idMembresia, Double.toString(latitud), Double.toString(longitud) };
		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();
		JSONObject object = null;
		if (resp != null) {
			try {
				// A body that is not JSON leaves object null, so the listener gets the same "-1"
				// error as when no answer came.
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
		// progress is always set here, because onPreExecute runs before this method on the UI
		// thread.
		if (progress.isShowing()) {
			progress.dismiss();
		}
		if (genericListener != null) {
			if (result == null) {
				genericListener.error("-1", "No pudo obtenerse resultados");
				return;
			}
			try {
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0")) {
					genericListener.success();
				} else {
					// The server's own errorcode and errortext reach the listener unchanged.
					genericListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// An answer without an errorcode or errortext field ends here as "-1", with the
				// exception's message as the text.
				genericListener.error("-1", e.getMessage());
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setTitle("Espere por favor..");
		progress.setMessage("Enviando datos..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}
}
