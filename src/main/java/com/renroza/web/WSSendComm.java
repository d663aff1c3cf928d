/*
 * Posts a comment with its star count and the ids idEmpresa, idSucursal, idMembresia and
 * idRecompensa to the server in the background, showing a progress dialog meanwhile.
 * doInBackground passes the raw JSON reply to onPostExecute. onPostExecute closes the dialog and
 * turns the reply into a success or error callback on the listener.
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
 * Envia el comentario y calificacion al servidor
 * 
 */
public class WSSendComm extends AsyncTask<Void, Void, JSONObject> {
	Context context;
	String idEmpresa;
	String idSucursal;
	String idMembresia;
	String idRecompensa;
	String idUsuario;
	String comment;
	int numStars;
	WSGenericListener sendCommentListener;

	private ProgressDialog progress;

	public WSSendComm(Context context) {
		this.context = context;
		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// The user id defaults to an empty string when none is stored.
		setIdUsuario(settings.getString(context.getString(R.string.pref_user_id), ""));
	}

	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context
				.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_set_comment);
	}

	public String getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(String idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getIdSucursal() {
		return idSucursal;
	}

	public void setIdSucursal(String idSucursal) {
		this.idSucursal = idSucursal;
	}

	public String getIdMembresia() {
		return idMembresia;
	}

	public void setIdMembresia(String idMembresia) {
		this.idMembresia = idMembresia;
	}

	public String getIdRecompensa() {
		return idRecompensa;
	}

	public void setIdRecompensa(String idRecompensa) {
		this.idRecompensa = idRecompensa;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(String idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getNumStars() {
		return numStars;
	}

	public void setNumStars(int numStars) {
		this.numStars = numStars;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setMessage("Enviando comentario...");
		progress.setTitle("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		JSONObject result = null;
		// params and vals are matched by index; numStars is sent as decimal text, so 4 becomes
		// "4".
		String[] params = { "idempresa", "idsucursal", "idmembresia",
				"idrecompensa", "idusuario", "numstars", "comment" };
		String[] vals = { getIdEmpresa(), getIdSucursal(), getIdMembresia(),
				getIdRecompensa(), getIdUsuario(), getNumStars() + "",
				getComment() };
		WSAsync async = new WSAsync(getUrl(), params, vals);
		String resp = async.ejecutarWS();
		if (resp != null) {
			try {
				// A reply that is not valid JSON leaves result null, which is reported the same
				// way as no reply at all.
				result = new JSONObject(resp);				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// Without a listener, the reply is discarded once the dialog closes.
		if (sendCommentListener != null) {
			if (result == null) {
				// Code "-1" marks a local failure, as opposed to a code sent by the server.
				sendCommentListener.error("-1", "Sin respuesta del servidor");
				return;
			}
			try {
				// A reply without errorcode, or a non-zero code without errortext, ends in the
				// catch with code "-1".
				String errorcode=result.getString("errorcode");
				
				if (errorcode.equals("0")) {					 
					sendCommentListener.success();
				} else {
					String error=result.getString("errortext");
					// The server's own code and text are passed through unchanged.
					sendCommentListener.error(errorcode, error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendCommentListener.error("-1", e.getMessage());
			}

		}
	}

	public void setSendCommentListener(WSGenericListener sendCommentListener) {
		this.sendCommentListener = sendCommentListener;
	}
}
