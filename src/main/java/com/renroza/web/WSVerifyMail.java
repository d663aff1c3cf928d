/*
 * Asks the server to send a verification email to the stored user and reports the outcome only
 * through toasts. It has no listener and stores no state. The user id is read in the constructor
 * and defaults to "0". The endpoint is the stored base URL plus the verification-post path.
 */
package com.renroza.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSVerifyMail extends AsyncTask<Void, Void, JSONObject>{

	Context con;
	String idUsuario;

	public String getUrl() {
		
		SharedPreferences prefs = con
				.getSharedPreferences(
						con.getString(R.string.pref_name),
						Activity.MODE_PRIVATE);
		
		String prevUrl = prefs.getString(
				con.getString(R.string.pref_server_url), "");

		return (prevUrl + con.getString(R.string.ws_user_verifypost));
	}
	
	public WSVerifyMail(Context con)
	{
		this.con = con;
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name),
				Activity.MODE_PRIVATE);
		idUsuario = settings.getString(
				con.getString(R.string.pref_user_id),
				"0");
	}
 	
	@Override
	protected JSONObject doInBackground(Void... arg) {
		
		String[] param_names = {"idusuario"};
		String[] param_values = {idUsuario};
		
		WSAsync ws = new WSAsync(getUrl(), param_names, param_values);
		String resp = ws.ejecutarWS();
		
		// Stays null when the call returns nothing or the reply is not JSON; onPostExecute then
		// throws NullPointerException and shows the short failure toast.
		JSONObject object = null;
		
		if(resp!=null)
		{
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
		try
		{
			// Any errorcode other than "0" shows the server's errortext. If a reply has no
			// errortext, the JSONException toast is shown instead.
			if(result.getString("errorcode").equals("0"))
			{
				Toast.makeText(con, "Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de \u00f3 correo no deseado.", Toast.LENGTH_LONG).show();
			}
			else
			{
				String errortext = result.getString("errortext");
				Toast.makeText(con, errortext, Toast.LENGTH_LONG).show();
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(con, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			Toast.makeText(con, "No se pudo enviar el correo.", Toast.LENGTH_SHORT).show();
		}
	}

}
