/*
 * Saves one section of the user's profile locally, then sends the whole stored profile to the
 * server's update endpoint. The constructor's type decides which UserData save method
 * doInBackground calls and how many String arguments execute must supply. After saving, every
 * stored field is read back, the user id is put first, and the country slot is replaced by the
 * country's name before posting. onPostExecute records in a preference whether the upload failed
 * and tells the optional WSUpdateListener.
 */
package com.renroza.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.database.UserData;
import com.renroza.interfaces.WSUpdateListener;
import com.renroza.loyalklip.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateUserData extends AsyncTask<String, String, JSONObject> {

	Context con;
	String userId;
	WSUpdateListener updateListener;
	ProgressDialog pd;
	boolean showDialog;

	/**
	 * Section selectors: basic info needs 8 arguments, domicilio needs 9 with the country id last,
	 * and ocupacion needs 3.
	 */
	public static final int TYPE_BASICINFO = 0;
	public static final int TYPE_DOMICILIO = 1;
	public static final int TYPE_OCUPACION = 2;

	private int type;
	
	UserData data;

	private String getUrl() {
		SharedPreferences prefs = con.getSharedPreferences(
				con.getString(R.string.pref_name), Activity.MODE_PRIVATE);
		String prevUrl = prefs.getString(con.getString(R.string.pref_server_url), "");

		return (prevUrl + con.getString(R.string.ws_user_update));
	}

	public WSUpdateUserData(Context con, int type, boolean showDialog) {
		this.con = con;
		this.type = type;
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name),
				Activity.MODE_PRIVATE);
		userId = settings.getString(
				con.getString(R.string.pref_user_id),
				"0");
		
		data = new UserData(con);
		this.showDialog = showDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog exists only when showDialog is true, so onPostExecute must test the same flag
		// before touching pd.
		if(showDialog)
		{
			pd = new ProgressDialog(con);
			pd.setTitle("Guardando...");
			pd.setMessage("Espere por favor...");
			pd.setIndeterminate(true);
			pd.setIcon(R.drawable.ic_launcher);
			pd.show();
		}
	}

	@Override
	protected JSONObject doInBackground(String... param) {
		
		// Used when type matches none of the constants; in that case nothing is saved locally, but
		// the stored profile is still sent.
		String idpais = "1";
		
		switch (type) {
		case TYPE_BASICINFO:
			data.saveDataUser(param[0], param[1], param[2],
				param[3], param[4], param[5], param[6], param[7]);
			idpais = data.getIdPais();
			break;
		case TYPE_DOMICILIO:
			data.saveDataDomicilio( param[0], param[1], param[2], param[3], param[4], param[5], param[6], param[7], param[8]);
			idpais = param[8];
			break;
		case TYPE_OCUPACION:
			data.saveDataOcupacion(param[0], param[1], param[2]);
			idpais = data.getIdPais();
			break;
		}

		ArrayList<String> userValues = data.getAllUserData();
		// Putting the user id first lines userValues up with param_names. param_values[20] below needs at
		// least 21 entries.
		userValues.add(0, userId);
		
		// paises_ids and paises_nombres are parallel arrays, and the index found here picks the
		// name sent below. If no id matches, pos stays 0 and the first name is sent. For example,
		// ids {1, 2, 3} with idpais "2" give pos 1.
		int[] ids = con.getResources().getIntArray(R.array.paises_ids);
		int pos = 0;
		
		for(int i =0; i<ids.length; i++)
		{
			if(ids[i] == Integer.parseInt(idpais))
			{
				pos = i;
				break;
			}
		}
		
		String[] nombres = con.getResources().getStringArray(R.array.paises_nombres);
		
		String[] param_names = { "idusuario",
				"nombre",
				"apaterno",
				"amaterno",
				"fecnac",
				"sexo",
				"edocivil",
				"cellphone",
				"colonia",
				"estado",
				"ciudad",
				"mpo", 
				"cp", 
				"calle",
				"numext", 
				"numint", 
				"ocupacion", 
				"nivelesc", 
				"hobbies",
				"telcasa",
				"idpais"};
		String[] param_values = new String[userValues.size()];
		param_values = userValues.toArray(param_values);
		// the "idpais" slot carries the country name
		param_values[20] = nombres[pos];
		ids = null;
		nombres = null;
		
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
		
		if(showDialog)
		{
			if(pd.isShowing())
			{
				pd.dismiss();
			}
		}
		
		// pref_flag_datos ends false only on errorcode 0 and true on every other path: a null
		// reply, a non-zero code or an exception. The editor is committed once, after all
		// branches.
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name), Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = settings.edit();
		
		if (result != null) {

			try {
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0")) {
					Toast.makeText(con, "Datos Guardados", Toast.LENGTH_SHORT)
							.show();
					
					edit.putBoolean(con.getString(R.string.pref_flag_datos), false);
					
					// The listener is optional, so each branch checks it and skips the callback
					// when none is set; the preference is written either way.
					if (updateListener != null) {
						updateListener.success(type);
					}
				} else {
					edit.putBoolean(con.getString(R.string.pref_flag_datos), true);
					if (updateListener != null) {
						updateListener
								.error(errorcode, result.getString("errortext"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				edit.putBoolean(con.getString(R.string.pref_flag_datos), true);
				if (updateListener != null) {
					updateListener.error("-1",
							e.getMessage());
				}
			}

		} else {
			edit.putBoolean(con.getString(R.string.pref_flag_datos), true);
			if (updateListener != null) {
				updateListener.error("-1",
						"No se pudo guardar los datos");
			}
		}
		
		edit.commit();
	}

	public void setUpdateListener(WSUpdateListener updateListener) {
		this.updateListener = updateListener;
	}
}
