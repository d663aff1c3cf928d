/*
 * Fetches company and membership details for one id on a background thread, showing an
 * indeterminate progress dialog from onPreExecute until onPostExecute dismisses it. The caller
 * picks either a membership id or a company id; the two setters clear each other, so at most one
 * is held, and it is sent under the single "idmembresia" parameter. A reply with errorcode "0" is
 * unpacked into thirteen values and handed to the listener's success; any other code passes the
 * server's errortext to error. A missing reply and a JSON failure both reach error("-1") with the
 * same text.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSEmpresaInfoListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEmpresaInfo extends AsyncTask<Void, Void, JSONObject> {

	Context context;
	private ProgressDialog progress;
	WSEmpresaInfoListener empresaListener;
	String idMembresia, idEmpresa;
	
	public WSEmpresaInfo(Context context) {
		this.context = context;
	}
	
	public String getUrl()
	{
		SharedPreferences props;
		props = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = props.getString(
				context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_getinfo_xid);
	}

	public String getIdMembresia() {
		return idMembresia;
	}

	public void setIdMembresia(String idMembresia) {
		// Clearing the other id keeps at most one of the two non-null, so the ternary in
		// doInBackground never has to pick between two set values.
		this.idEmpresa = null;
		this.idMembresia = idMembresia;
	}
	
	public String getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(String idEmpresa) {
		this.idMembresia = null;
		this.idEmpresa = idEmpresa;
	}

	@Override
	protected JSONObject doInBackground(Void... values)
	{
		String paramNames[] = { "idmembresia" };
		// Whichever id was set last is sent.
		String paramValues[] = { idMembresia != null ? idMembresia : idEmpresa };
		WSAsync ws = new WSAsync(getUrl(), paramNames, paramValues);
		String respuesta = ws.ejecutarWS();

		JSONObject resultado = null;
		if (respuesta != null)
		{
			try
			{
				resultado = new JSONObject(respuesta);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return resultado;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// progress is created in onPreExecute, which AsyncTask runs before this method, so it is
		// not null here.
		if (progress.isShowing())
		{
			progress.dismiss();
		}
		if (result != null)
		{
			try
			{
				String errorCode = result.getString("errorcode");
				if (errorCode.equals("0"))
				{
					// Procesar Resultados
					String nombre_empresa = result.getString("nombre_empresa");
					String descripcion_empresa = result.getString("descripcion_empresa");
					String idmembresia = result.getString("idmembresia");
					String nombre = result.getString("nombre");
					String descripcion_membresia = result.getString("descripcion_membresia");
					String thumbnail = result.getString("thumbnail");
					String imagenfull = result.getString("imagenfull");
					String telefono_empresa = result.getString("telefono_empresa");
					String mail_empresa = result.getString("mail_empresa");
					String web_empresa = result.getString("web_empresa");
					// getInt throws JSONException when the value cannot be read as an integer, and
					// that lands in the generic "-1" error like any missing field.
					int tipo_membresia = result.getInt("tipo_membresia");
					String nombre_puntos = result.getString("nombre_puntos");
					String fechamodif = result.getString("fechamodif");
					if(empresaListener!=null)
					{
						empresaListener.success(tipo_membresia,nombre_empresa, descripcion_empresa, idmembresia, nombre, descripcion_membresia, thumbnail, 
								imagenfull, telefono_empresa, mail_empresa, web_empresa, nombre_puntos, fechamodif);
					}
				}
				else
				{
					if(empresaListener!=null)
					{
						// If errortext is absent, the JSONException handler below replaces this
						// with the generic "-1" error.
						empresaListener.error(errorCode,result.getString("errortext"));
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				if(empresaListener!=null)
				{
					empresaListener.error("-1","No pudo obtenerse resultados");
				}
			}
		}
		else
		{
			if(empresaListener!=null)
			{
				empresaListener.error("-1","No pudo obtenerse resultados");
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setTitle("Cargando información de la empresa");
		progress.setMessage("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

	public void setEmpresaListener(WSEmpresaInfoListener empresaListener) {
		this.empresaListener = empresaListener;
	}
}
