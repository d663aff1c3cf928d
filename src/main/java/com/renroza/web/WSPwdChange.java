/*
 * Sends a password change for the stored user to the server as an Android AsyncTask and reports
 * the outcome to a WSGenericListener. The constructor reads the user id from shared preferences.
 * The caller sets the new password and the listener, then calls execute(). A progress dialog is
 * shown, the id and the AES-encoded password are posted from a background thread, and on the UI
 * thread the reply's errorcode becomes success() or error().
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.crypto.AES;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WSPwdChange extends AsyncTask<Void, Void, JSONObject>{
	Context context;
	private ProgressDialog progress;
	String idUsuario;
	String password;
	WSGenericListener genericListener;
	public WSPwdChange(Context context){
		this.context=context;
		SharedPreferences settings=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// Falls back to "0" when no user id has been stored; the id is read once here, so a later
		// change to the preference does not reach this task.
		idUsuario=settings.getString(context.getString(R.string.pref_user_id), "0");
	}
	public String getUrl(){
		SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(context.getString(R.string.pref_server_url), "");
		// The endpoint path is appended to the saved server URL; with no saved URL the prefix is
		// empty and only the path remains.
		return prevUrl+context.getString(R.string.ws_user_changepwd);
	}
	public void setPassword(String password){
		this.password=password;
	}
	public String getPassword(){
		return password;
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
	@Override
	protected JSONObject doInBackground(Void... arg0) {
		//valores que se enviarán
		String[] params={"idusuario","pwd"};
		
		String cryptedPass="";
		try {
			// If encoding throws IOException, cryptedPass stays empty and the request is still
			// sent with an empty pwd value.
			cryptedPass = AES.encode(getPassword(), "YOUR_AES_KEY_16B");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Values line up by index with params, so idusuario gets idUsuario and pwd gets
		// cryptedPass.
		String[] vals={idUsuario, cryptedPass};
		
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
		// Null both when no response came back and when the body was not valid JSON; onPostExecute
		// reports either one as error "-1".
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
				// A missing errorcode or errortext key throws JSONException, reported as "-1" with
				// the parser message; only errorcode "0" counts as success.
				String errorcode = result.getString("errorcode");
				if(errorcode.equals("0")){
					genericListener.success();
				}else{
					genericListener.error(errorcode, result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				genericListener.error("-1", e.getMessage());
			}
		}
	}
	public void setGenericListener(WSGenericListener genericListener){
		this.genericListener=genericListener;
	}
}
