/*
 * Registers a new account by posting the platform id, email, password, an optional phone and the
 * country id to the registration endpoint. Callers set the fields (the email and password setters
 * return this for chaining), attach a WSLoginListener, then execute. onPreExecute shows a progress
 * dialog that onPostExecute always dismisses. On errorcode 0 the local profile is reset to blanks,
 * keeping only the phone and country id, and the listener gets the new user id from the reply.
 */
package com.renroza.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.UserData;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUserRegister extends AsyncTask<Void, Void,JSONObject>{

	Context context;

	/**
	 * nombrePais is kept and exposed by its accessors but is not sent in the request.
	 */
	String email, password, telefono, idpais, nombrePais;
	private ProgressDialog progress;

	WSLoginListener loginListener;

	public String getUrl() {
		
		SharedPreferences prefs = context
				.getSharedPreferences(
						context.getString(R.string.pref_name),
						Activity.MODE_PRIVATE);
		
		String prevUrl = prefs.getString(
				context.getString(R.string.pref_server_url), "");

		return (prevUrl + context.getString(R.string.ws_user_register));

	}
	
	public String getEmail() {
		return email;
	}

	public WSUserRegister setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getIdpais() {
		return idpais;
	}

	public void setIdpais(String idpais) {
		this.idpais = idpais;
	}
	
	public String getNombrePais() {
		return nombrePais;
	}

	public void setNombrePais(String nombrePais) {
		this.nombrePais = nombrePais;
	}

	public WSUserRegister setPassword(String password) {
		this.password = password;
		return this;
	}

	public void setLoginListener(WSLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	public WSUserRegister(Context context) {
		this.context = context;	
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		
		String[] param_names;
		String[] param_values;
		
		// The telefono pair is sent only when a non-empty phone was set; otherwise the request
		// carries four pairs instead of five.
		if(getTelefono()!=null && !getTelefono().equals(""))
		{
			param_names = new String[]{"idplat", "email", "pwd", "telefono", "idpais"};
			param_values = new String[]{context.getString(R.string.idplataforma), getEmail(), getPassword(), getTelefono(), getIdpais()};
		}
		else
		{
			param_names = new String[]{"idplat", "email", "pwd",  "idpais"}; 
			param_values = new String[]{context.getString(R.string.idplataforma), getEmail(), getPassword(), getIdpais()};
		}
		
		
		WSAsync ws = new WSAsync(getUrl(), param_names, param_values);
		String resp = ws.ejecutarWS();
		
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
		
		if(progress.isShowing())
		{
			progress.dismiss();
		}
		
		// With no listener set, nothing happens after the dialog is dismissed, so local data is
		// not reset even when registration succeeds.
		if(loginListener!=null)
		{
			
			try
			{
				String errorcode = result.getString("errorcode");
				if(errorcode.equals("0"))
				{
					UserData userData = new UserData(context);
					userData.saveDataUser(
							"", 
							"", 
							"", 
							"", 
							"", 
							"", 
							getTelefono(), 
							"");
					// The last argument is the country id; all other address fields are cleared.
					userData.saveDataDomicilio("", "", "", "", "", "", "", "",getIdpais());
					userData.saveDataOcupacion("", "", "");
					
					loginListener.loginSuccess(result.getString("idusuario"));
				}
				else
				{
					loginListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loginListener.error("-1", e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
				loginListener.error("-1", "No se pudo enviar los datos");
			}
			
		}
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setTitle("Espere por favor..");
		progress.setMessage("Enviando datos...");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

}
