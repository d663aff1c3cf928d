/*
 * Sends the membership string to the delta-update web service on a background thread, then on the
 * UI thread writes every entry of the returned "listado" array into local card data through
 * TarjetaData. The server base URL comes from shared preferences, and the endpoint path is
 * appended to it. When errorcode is "0", the listener learns whether any entry was applied; a
 * nonzero errorcode or a missing answer ends without a listener call. The listener is called
 * without a null check, so it has to be set before execute().
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSDeltaMembresiasUpdate;
import com.renroza.loyalklip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDeltamembresiasupdate extends AsyncTask<Void, Void, JSONObject>
{
	Context context;
	String membresias;
	
	public WSDeltaMembresiasUpdate getListener() {
		return listener;
	}

	public void setListener(WSDeltaMembresiasUpdate listener) {
		this.listener = listener;
	}

	WSDeltaMembresiasUpdate listener;
	
	public WSDeltamembresiasupdate(String membresias,Context context)
	{
		this.membresias = membresias;
		this.context = context;
	}
	
	public String getUrl()
	{
		SharedPreferences props;
		props = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = props.getString(
				context.getString(R.string.pref_server_url), "");
		// An empty stored base URL leaves only the endpoint path.
		return prevUrl + context.getString(R.string.ws_deltammb_update);
	}
	
	@Override
	protected JSONObject doInBackground(Void... arg0) {
		String paramNames[] = {"membresias"};
		String paramValues[] = {membresias};
		WSAsync ws = new WSAsync(getUrl(), paramNames, paramValues);
		String respuesta = ws.ejecutarWS();
		JSONObject resultado = null;
		if (respuesta != null)
		try
		{
			// A failed answer or a parse failure leaves resultado null, and onPostExecute then does nothing.
			resultado = new JSONObject(respuesta);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		System.out.println(respuesta);
		return resultado;
	}
	
	@Override
	protected void onPostExecute(JSONObject result)
	{
		super.onPostExecute(result);
		if(result != null){
			try
			{
				String errorCode = result.getString("errorcode");
				if(errorCode.equals("0"))
				{
					// Procesar Resultados
					
					JSONArray array = result.getJSONArray("listado");
					for(int i=0;i<array.length();i++)
					{
						JSONObject json = array.getJSONObject(i);
						String desc = json.getString("desc");
						String fechamodif = json.getString("fechamodif");
						String image = json.getString("imagen");
						String nombre = json.getString("nombre");
						String autorizacion = json.getString("requisito");
						String tarId = json.getString("id");
						
						// A new TarjetaData is built for every entry, and the "requisito" field
						// goes in as the autorizacion argument.
						TarjetaData bd = new TarjetaData(context);
				
						bd.updateDeltaTarjetadata(desc, fechamodif, tarId, image, nombre, autorizacion);
						
					}
					
					// For example, an empty listado reports false and a listado of three entries
					// reports true.
					if(array.length() !=0)
					{
						System.out.println("deveria actualizar");
						listener.sucess(true);
					}
					else	
					{
						listener.sucess(false);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// If, say, the third entry lacks a field, the loop stops there, so the first two
				// stay written before error("-1") is reported.
				listener.error("-1",e.getMessage());
			}
		}
	}

}
