/*
 * Asks the server to start password recovery for an e-mail address, running the request on a
 * background thread and reporting to a WSGenericListener. The caller chains setEmail, sets the
 * listener and calls execute(). onPreExecute shows a progress dialog, doInBackground posts the
 * single email field and parses the reply, and onPostExecute dismisses the dialog. It then maps
 * errorcode "0" to success() and any other code to error() with the server's errortext.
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

public class WSPwdRecover extends AsyncTask<Void, Void, JSONObject>{
	Context context;
	private ProgressDialog progress;
	String email;
	WSGenericListener genericListener;
	public WSPwdRecover(Context context){
		this.context=context;
	}
	public String getUrl(){
		SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl+context.getString(R.string.ws_user_recoverpwd);
	}
	public String getEmail(){
		return email;
	}
	/**
	 * Returns this so the e-mail can be set and execute() called in one chained expression.
	 */
	public WSPwdRecover setEmail(String email){
		this.email=email;
		return this;
	}
	public void setGenericListener(WSGenericListener genericListener){
		this.genericListener=genericListener;
	}
	@Override
	protected JSONObject doInBackground(Void... args) {
		//valores que se enviarán
		String[] params={"email"};
		// The e-mail is sent exactly as set; if setEmail was never called, the value passed is
		// null.
		String[] vals={getEmail()};
		WSAsync ws=new WSAsync(getUrl(),params,vals);
		String resp=ws.ejecutarWS();
		//Respuesta a nivel de usuario, si se obtuvo o no
		JSONObject object=null;
		if(resp!=null){
			try {
				object = new JSONObject(resp);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null covers both no response and an unparsable body; onPostExecute reports either one as
		// error "-1".
		return object;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(progress.isShowing()){
			progress.dismiss();
		}
		if(genericListener!=null){
			if(result==null){
				genericListener.error("-1", "No pudo obtenerse resultados");
				return;
			}
			try {
				String errorcode = result.getString("errorcode");
				if(errorcode.equals("0")){
					genericListener.success();
				}else{
					// A reply without errortext throws here and ends in the catch, which reports
					// "-1" with the parser message instead.
					genericListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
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
