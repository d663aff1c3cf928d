/*
 * Looks up the postal code given through setCp on the server and reports the result to a listener.
 * The URL is built from the server base saved in the preferences, the request runs on the
 * background thread, and the reply is parsed into a JSONObject there. onPostExecute then calls the
 * listener on the main thread with success or error. Both setters must be called before execute.
 */
package com.renroza.web;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSColoniasListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.SpinnerObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a postal code (cp): its colonias, ciudad, estado and municipio. The
 * listener's fourth value is the municipio. It is started with the application context, so it
 * shows no dialog.
 */
public class WSColonias extends AsyncTask<Void, Void, JSONObject> {
	Context context;
	String cp;
	WSColoniasListener coloniasListener;

	public WSColonias(Context context) {
		this.context = context;
	}

	public String getUrl() {
		// An unset server base reads as empty, which leaves only the resource's path as the URL.
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_get_cp);
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public void setColoniasListener(WSColoniasListener coloniasListener) {
		this.coloniasListener = coloniasListener;
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		String[] params = { "cp" };
		String[] vals = { cp };
		// cp is read here on the background thread, so a later setCp has no effect on a request
		// already running.
		WSAsync ws = new WSAsync(getUrl(), params, vals);
		String resp = ws.ejecutarWS();
		JSONObject object = null;
		// A missing reply and an unparsable reply both return null, which onPostExecute reports as
		// error "-1".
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
		// With no listener the parsed result is dropped.
		if (coloniasListener == null)
			return;
		if (result == null) {
			coloniasListener.error("-1", "No pudo obtenerse resultados");
			return;
		}
		try {
			// A missing errorcode or any missing field below throws, and the catch reports "-1"
			// with the exception's message.
			String errorcode = result.getString("errorcode");
			if (errorcode.equals("0")) {
				// The list stays mutable: the caller adds its placeholder at 0.
				ArrayList<SpinnerObject> colonias = new ArrayList<SpinnerObject>();
				JSONArray array = result.getJSONArray("colonias");
				for (int i = 0; i < array.length(); i++) {
					// Each colonia is {id, nombre}, or just its name.
					JSONObject col = array.optJSONObject(i);
					if (col != null)
						colonias.add(new SpinnerObject(col.optString("id"), col.getString("nombre")));
					else
						colonias.add(new SpinnerObject(Integer.toString(i + 1), array.getString(i)));
				}
				coloniasListener.success(colonias, result.getString("ciudad"), result.getString("estado"),
						result.getString("municipio"));
			} else {
				// Any code other than "0" is passed on with the server's own errortext.
				coloniasListener.error(errorcode, result.getString("errortext"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			coloniasListener.error("-1", e.getMessage());
		}
	}
}
