/*
 * Asks the server whether the stored user's account is verified and mirrors the answer in the
 * pref_seg_verif preference. doInBackground posts only the user id and parses the reply.
 * onPostExecute acts only on errorcode 0, storing true or false from the verificado field; on any
 * other code it toasts the server's error text. The optional WSGenericListener is notified only
 * when the account is verified.
 */
package com.renroza.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSVerifyUser extends AsyncTask<Void, Void, JSONObject> {

	Context con;
	String idUsuario;
	WSGenericListener successListener;
	
	
	public String getUrl() {
		SharedPreferences prefs = con.getSharedPreferences(
						con.getString(R.string.pref_name),
						Activity.MODE_PRIVATE);
		
		String prevUrl = prefs.getString(con.getString(R.string.pref_server_url), "");

		return (prevUrl + con.getString(R.string.ws_user_verify));
	}
	
	public WSVerifyUser(Context con)
	{
		this.con = con;
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name),
				Activity.MODE_PRIVATE);
		idUsuario = settings.getString(con.getString(R.string.pref_user_id), "0");
	}
	
	@Override
	protected JSONObject doInBackground(Void... arg) {
		
		String[] param_names = {"idusuario"};
		String[] param_values = {idUsuario};
		
		WSAsync ws = new WSAsync(getUrl(), param_names, param_values);
		String resp = ws.ejecutarWS();
		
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
			if(result.getString("errorcode").equals("0"))
			{
				String verif = result.getString("verificado");
				
				SharedPreferences settings = con.getSharedPreferences(
						con.getString(R.string.pref_name),
						Activity.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = settings.edit();
				
				// Only the exact string "1" counts as verified; any other value stores false, with
				// no toast and no callback.
				if(verif.equals("1"))
				{
					editor.putBoolean(con.getString(R.string.pref_seg_verif), true);
					Toast.makeText(con, "Cuenta Verificada", Toast.LENGTH_SHORT).show();
					
					if(successListener!=null)
					{
						// success() runs before editor.commit(), so the new flag is not yet saved
						// to preferences while the listener runs.
						successListener.success();
					}
				}
				else
				{
					editor.putBoolean(con.getString(R.string.pref_seg_verif), false);
				}
				
				// Commit happens only in this branch; error replies leave the stored flag
				// unchanged.
				editor.commit();
			} else 
			{
				String errortext = result.getString("errortext");
				Toast.makeText(con, errortext, Toast.LENGTH_LONG).show();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(con, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			Toast.makeText(con, "No se pudo verificar la cuenta.", Toast.LENGTH_SHORT).show();
		}
	}

	public void setSuccessListener(WSGenericListener successListener) {
		this.successListener = successListener;
	}

}
