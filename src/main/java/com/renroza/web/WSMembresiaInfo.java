/*
 * Loads one membership's details for display by sending the membership id together with the screen
 * size in pixels, on a background thread behind a progress dialog. On errorcode "0", only the
 * first entry of "listado" is read, and fields that may be absent get defaults before everything
 * is passed to the listener's success. A nonzero code passes the server's errortext to error. A
 * missing reply, a JSON failure or an unparsable membership type all become error("-1") with one
 * fixed text.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.renroza.interfaces.WSMembresiaInfoListener;
import com.renroza.loyalklip.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSMembresiaInfo extends AsyncTask<Void, Void, JSONObject> {

	Context context;
	String idMembresia;
	private ProgressDialog progress;
	WSMembresiaInfoListener membresiaListener;
	
	public WSMembresiaInfo(Context context)
	{
		this.context = context;
	}
	public String getUrl()
	{
		SharedPreferences props;
		props = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = props.getString(
				context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_get_membresia);
	}
	

	public String getIdMembresia() {
		return idMembresia;
	}

	public void setIdMembresia(String idMembresia) {
		this.idMembresia = idMembresia;
	}

	@Override
	protected JSONObject doInBackground(Void... arg0) {
		String paramNames[] = {"screen","idmembresia"};
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The size goes as width, then "x", then height, so a 1080 by 1920 display sends
		// "1080x1920"; getWidth and getHeight are deprecated, hence the suppression.
		@SuppressWarnings("deprecation")
		String paramValues[] = {""+display.getWidth()+"x"+display.getHeight(),getIdMembresia()};
	
		WSAsync ws = new WSAsync(getUrl(), paramNames, paramValues);
		String respuesta = ws.ejecutarWS();
		JSONObject resultado = null;
		if(respuesta != null){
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
		// progress exists here because onPreExecute creates it before the background work starts.
		if(progress.isShowing())
		{
			progress.dismiss();
		}
		if(result != null){
		try {
		 String errorCode = result.getString("errorcode");
		 if(errorCode.equals("0"))
		 {
		  // Procesar Resultados
		  JSONArray array = result.getJSONArray("listado");
		  
		  // Only index 0 is used; an empty listado makes this throw JSONException, which ends in
		  // the generic "-1" error.
		  JSONObject json = array.getJSONObject(0);
		  String nombre = json.getString("nombre");
		  String desc = json.getString("desc");
		  String imagen = json.getString("imagen");
		  String requisito = json.getString("requisito");
		  // tipo_membresia must be a decimal integer string. A non-numeric value ends in the
		  // generic "-1" error too.
		  int tipo_membresia = Integer.parseInt(json.getString("tipo_membresia"));
		  String nombre_puntos = json.getString("nombre_puntos");
		  String fechamodificacion = json.getString("fechamodif");
		  System.out.println(fechamodificacion);
		  
		  int restxdia = 0;
		  if(json.has("restriccionxdia"))
		  {
			  // Lowercasing makes the match case-insensitive: "True" or "TRUE" gives 1, while "1",
			  // "yes" or a missing key gives 0.
			  String r = json.getString("restriccionxdia").toLowerCase(Locale.getDefault());
			  if(r.equals("true"))
			  {
				  restxdia = 1;
			  }
			  else
			  {
				  restxdia = 0;
			  }
		  }
		  // When the key is absent, activa stays "1"; idsucursales below likewise stays "0".
		  String activa = "1";
		  if(json.has("activa")){
			  activa = json.getString("activa");
		  }
		  String idsucursales = "0";
		  if (json.has("idsucursales")) {
			  idsucursales = json.getString("idsucursales");
		  }
		  if(membresiaListener!=null)
		   {
			   membresiaListener.success(nombre, desc, imagen, requisito,tipo_membresia,nombre_puntos,restxdia,idsucursales,activa,fechamodificacion);
		   }
		 }
		 else
		 {
		  if(membresiaListener!=null)
		  {
		   // If errortext is missing, the JSONException is caught below and the generic "-1" error
		   // is sent instead.
		   membresiaListener.error(errorCode,  result.getString("errortext"));
		  }
		 }
		} catch (JSONException | NumberFormatException e) {
		 e.printStackTrace();
		 if(membresiaListener!=null)
		  {
		   membresiaListener.error("-1","No pudo obtenerse resultados");
		  }
		}
		}
		else
		{
			if(membresiaListener!=null)
			{
				membresiaListener.error("-1","No pudo obtenerse resultados");
			}
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setTitle("Cargando informacion de membresías");
		progress.setMessage("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}
	public void setMembresiaListener(WSMembresiaInfoListener membresiaListener) {
		this.membresiaListener = membresiaListener;
	}
	
}
