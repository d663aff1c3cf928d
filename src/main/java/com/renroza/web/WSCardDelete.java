/*
 * Runs in AsyncTask order. onPreExecute shows a progress dialog. doInBackground posts the user id
 * and card id, and deletes the local card when the answer's errorcode is "0". onPostExecute closes
 * the dialog and tells the listener. setIdTarjeta and setListener must be called before execute,
 * because both fields are read only later. custom picks both the endpoint and the name of the id
 * parameter.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a card on the server: a custom card through ws_customs_deletecard (idtarjeta), a
 * membership through ws_delete_membresia (idmembresia). When the server accepts, the card is also
 * deleted locally (its rewards go with it) before success is called, so the caller can reload.
 */
public class WSCardDelete extends AsyncTask<Void, Void, JSONObject> {
	Context context;
	private ProgressDialog progress;
	boolean custom;
	String idTarjeta;
	WSGenericListener listener;

	public WSCardDelete(Context context, boolean custom) {
		this.context = context;
		this.custom = custom;
	}

	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(custom ? R.string.ws_customs_deletecard : R.string.ws_delete_membresia);
	}

	public void setIdTarjeta(String idTarjeta) {
		this.idTarjeta = idTarjeta;
	}

	public void setListener(WSGenericListener listener) {
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// When no user id is stored, "0" is sent as the user.
		String idUsuario = prefs.getString(context.getString(R.string.pref_user_id), "0");
		String[] params = { "idusuario", custom ? "idtarjeta" : "idmembresia" };
		String[] vals = { idUsuario, idTarjeta };
		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();
		JSONObject object = null;
		if (resp != null) {
			try {
				object = new JSONObject(resp);
				// The local delete runs on the background thread only after the server accepts. A
				// failed or unreadable answer leaves the card in the database.
				if (object.getString("errorcode").equals("0")) {
					TarjetaData data = new TarjetaData(context);
					data.deleteTarjeta(idTarjeta);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// progress is created in onPreExecute, which runs before this method.
		if (progress.isShowing()) {
			progress.dismiss();
		}
		if (listener != null) {
			// A null result covers no answer, a non-2xx status and a body that is not JSON; in
			// each case the listener gets "-1".
			if (result == null) {
				listener.error("-1", "No pudo obtenerse resultados");
				return;
			}
			try {
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0")) {
					listener.success();
				} else {
					listener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing errorcode or errortext field also ends as "-1", with the JSON
				// exception's message as the text.
				listener.error("-1", e.getMessage());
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
