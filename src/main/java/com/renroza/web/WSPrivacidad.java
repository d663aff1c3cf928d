/*
 * Fetches the privacy text from the server with no parameters and hands it to the listener as a
 * string, or reports error -1 when no reply arrives.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSGenStringListener;
import com.renroza.loyalklip.R;

import java.io.UnsupportedEncodingException;

public class WSPrivacidad extends AsyncTask<Void, Void, String> {
	
	Context context;
	WSGenStringListener genericListener;

	public WSPrivacidad(Context context) {
		this.context = context;
	}

	public String getUrl() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_name), 
				Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
			
		return prevUrl + context.getString(R.string.ws_url_privacidad);
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String txt = null;
		String[] params = { };
		String[] vals = { };
		
		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();
		
		if (resp != null) {
			// getBytes uses the platform default charset and the bytes are then read as UTF-8;
			// where the default is UTF-8 the text comes back unchanged.
			byte[] bites = resp.getBytes();
			try {
				txt = new String(bites, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return txt;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// genericListener is called without a null check, so setGenericListener must be called
		// before execute.
		if (result != null)
			genericListener.success(result);
		else
			genericListener.error("-1", "No se pudo obtener los datos");
	}

	public void setGenericListener(WSGenStringListener genericListener) {
		this.genericListener = genericListener;
	}

}
