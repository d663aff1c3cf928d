/*
 * Fetches the stored user's transaction history in the background and hands it to a
 * WSTransaccionListener as a list of Transaccion objects. Callers set the membership, week and
 * payment values and a listener, then execute. onPreExecute shows a progress dialog,
 * doInBackground sends four named parameters through WSAsync and parses the reply as JSON, and
 * onPostExecute dismisses the dialog and reports either the list or an error code. The listener is
 * called on every outcome.
 */
package com.renroza.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSTransaccionListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Transaccion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSTransacciones  extends AsyncTask<Void, Void, JSONObject>{

	Context context;
	String idUsuario;
	WSTransaccionListener transaccionListener;
	String idmembresia, semana, abono;
	ProgressDialog pd;
	
	/**
	 * Appends the history path resource to the server base URL stored in preferences; with no
	 * stored base the result is the bare path.
	 */
	public String getUrl() {
		
		SharedPreferences prefs = context
				.getSharedPreferences(
						context.getString(R.string.pref_name),
						Activity.MODE_PRIVATE);
		
		String prevUrl = prefs.getString(
				context.getString(R.string.pref_server_url), "");

		return (prevUrl + context.getString(R.string.ws_historial_transacciones));
	}
	
	
	public String getIdmembresia() {
		return idmembresia;
	}


	public void setIdmembresia(String idmembresia) {
		this.idmembresia = idmembresia;
	}


	public String getSemana() {
		return semana;
	}


	public void setSemana(String semana) {
		this.semana = semana;
	}


	public String getAbono() {
		return abono;
	}


	public void setAbono(String abono) {
		this.abono = abono;
	}


	public WSTransacciones(Context context) {
		this.context = context;
		
		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.pref_name), Activity.MODE_PRIVATE);
		// Falls back to "0" when no user id has been stored, and that value is still sent as
		// idusuario.
		idUsuario = settings.getString(
				context.getString(R.string.pref_user_id),
				"0");
	}

	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(context);
		pd.setMessage("Cargando las transacciones...");
		pd.setTitle("Espere por favor...");
		pd.setIndeterminate(true);
		pd.setIcon(R.drawable.ic_launcher);
		pd.show();
	}
	
	@Override
	protected JSONObject doInBackground(Void... arg) {

		// Names and values are matched by position, so both arrays must keep the same order and
		// length.
		String[] param_names = { "idusuario", "idmembresia", "semana", "abono"};

		String[] param_values = { idUsuario,
				getIdmembresia(),
				getSemana(),
				getAbono()
				 };

		WSAsync ws = new WSAsync(getUrl(), param_names, param_values);
		String resp = ws.ejecutarWS();

		// Stays null when WSAsync returns null or the reply is not valid JSON; onPostExecute
		// treats both cases alike.
		JSONObject object = null;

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
		
		if(pd.isShowing())
		{
			pd.dismiss();
		}
		
		// Starts at "-1" so failures before the code is read report "-1"; a null result throws
		// NullPointerException on getString and reaches the generic catch with this value.
		String errorcode = "-1";
		try
		{
			errorcode = result.getString("errorcode");
			if (errorcode.equals("0"))
			{
				JSONArray array = result.getJSONArray("transacciones");
				
				ArrayList<Transaccion> trans = new ArrayList<Transaccion>();
				
				// Every entry needs recompensa, cantidad and fecha; one missing key throws
				// JSONException, which drops the whole list and reports an error.
				for(int i=0; i<array.length(); i++)
				{
					JSONObject t = array.getJSONObject(i);
					
					String rec = t.getString("recompensa");
					String cant = t.getString("cantidad");
					String fecha = t.getString("fecha");
					
					Transaccion object = new Transaccion(rec, cant, fecha);
					trans.add(object);
				}
				
				transaccionListener.success(trans);
				
			}
			else
			{
				transaccionListener.error(errorcode,result.getString("errortext"));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			transaccionListener.error(errorcode,e.getMessage());
		}
		catch(Exception e)
		{
			transaccionListener.error(errorcode,e.getMessage());
		}
	}


	public void setTransaccionListener(WSTransaccionListener transaccionListener) {
		this.transaccionListener = transaccionListener;
	}

	

}
