/*
 * Sends one abono or redencion to the endpoint chosen by esAbono. Whenever the server does not
 * confirm it, the same data is queued locally as pending through TarjetaData. The result is an
 * error text, which is empty on success and also when the server is unreachable or the reply
 * cannot be parsed. Only a failure reported by the server produces text, which onPostExecute shows
 * as a toast.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.database.TarjetaData;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia al servidor la transaccion de las redenciones o abonos de puntos. Si no fue posible hacerlo,
 * entonces se guardan los datos de la transaccion en la base de datos local.
 */
public class WSSendTransaction extends AsyncTask<Void, Void, String> {
	Context con;
	/**
	 * Not read from preferences here, unlike the other tasks; callers must set it before execute.
	 */
	String idUsuario;
	String idRecompensa;
	String idSucursal;
	String idMembresia;
	/**
	 * Sent as decimal text under cantidad and stored as an int in pending rows.
	 */
	int abonoCant;
	String codigo;
	boolean esAbono;//false si fue redencion

	public WSSendTransaction(Context con, boolean esAbono) {
		this.con = con;
		this.esAbono = esAbono;
	}

	public String getUrl() {
		SharedPreferences prefs = con.getSharedPreferences(
				con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(con.getString(R.string.pref_server_url), "");
		// The same esAbono flag also chooses which pending table doInBackground writes to, so the
		// endpoint and the queue always match.
		String ruta = esAbono ? con.getString(R.string.ws_recompensa_addpoint) : con
				.getString(R.string.ws_recompensa_redimir);
		return prevUrl + ruta;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(String idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getIdRecompensa() {
		return idRecompensa;
	}

	public void setIdRecompensa(String idRecompensa) {
		this.idRecompensa = idRecompensa;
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

	public int getAbonoCant() {
		return abonoCant;
	}

	public void setAbonoCant(int abonoCant) {
		this.abonoCant = abonoCant;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String errortext = "";

		// params and vals are matched by index, so the two arrays must keep the same order.
		String[] params = { "idusuario","idrecompensa","cantidad","idsucursal","idmembresia", "codigo"};
		String[] vals = { idUsuario, idRecompensa, Integer.toString(abonoCant), idSucursal, idMembresia, codigo };
		WSAsync async = new WSAsync(getUrl(), params, vals);
		String resp = async.ejecutarWS();
		JSONObject result;
		try {
			if(resp!=null){
				result = new JSONObject(resp);
				// Any errorcode other than "0" queues the transaction and keeps the server's
				// errortext for the toast.
				if(!result.getString("errorcode").equals("0")){
					TarjetaData data = new TarjetaData(con);
					if (esAbono) {
						data.addAbondoPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
					} else {
						data.addRedencionPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
					}
					errortext = result.getString("errortext");
				}
			} else {
                
				// With no response, the transaction is queued and errortext stays empty, so no
				// toast appears.
				TarjetaData data = new TarjetaData(con);
				if (esAbono) {
					data.addAbondoPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
				} else {
					data.addRedencionPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
            
			// An unparsable reply also queues the transaction without a message.
			TarjetaData data = new TarjetaData(con);
			if (esAbono) {
				data.addAbondoPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
			} else {
				data.addRedencionPendiente(idUsuario, idRecompensa, abonoCant, idSucursal, idMembresia, codigo);
			}
		}

		return errortext;
	}

	@Override
	protected void onPostExecute(String errortext) {
		super.onPostExecute(errortext);
		// Empty text means either success or silent queueing, so no toast is shown.
		if (!errortext.equals("")) {
			Toast.makeText(con, errortext, Toast.LENGTH_LONG).show();
		}
	}
}
