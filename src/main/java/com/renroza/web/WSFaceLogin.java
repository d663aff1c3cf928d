/*
 * Sends a Facebook id and profile fields to the facebook-login endpoint on a background thread and
 * reports the outcome through WSLoginListener. Callers fill the profile through chained setters,
 * each returning this, and then call execute(). The show flag decides whether a progress dialog is
 * created in onPreExecute and dismissed in onPostExecute. A reply with errorcode "0" yields
 * loginSuccess with the server's idusuario; another code, a missing reply or a JSON failure goes
 * to error.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSLoginListener;
import com.renroza.loyalklip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSFaceLogin extends AsyncTask<Void, Void, JSONObject>
{
	Context context;
	/**
	 * When false, no dialog is created and progress stays null, which is why onPostExecute touches
	 * progress only behind the same flag.
	 */
	boolean show;
	String idFace;
	String nombre;
	String apaterno;
	String email;
	String birth;
	String pais;
	String sexo;
	private ProgressDialog progress;
	WSLoginListener loginListener;

	public WSFaceLogin(Context context, boolean show)
	{
		this.context = context;
		this.show = show;
	}

	public String getUrl()
	{
		SharedPreferences props;
		props = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = props.getString(
				context.getString(R.string.pref_server_url), "");
		return prevUrl + context.getString(R.string.ws_facebook_login);
	}

	public String getIdFace()
	{
		return idFace;
	}

	/**
	 * Returns this so calls chain, as in new WSFaceLogin(ctx,
	 * true).setIdFace(id).setNombre(n).execute().
	 */
	public WSFaceLogin setIdFace(String idFace)
	{
		this.idFace = idFace;
		return this;
	}

	public String getNombre()
	{
		return nombre;
	}

	public WSFaceLogin setNombre(String nombre)
	{
		this.nombre = nombre;
		return this;
	}

	public String getApaterno()
	{
		return apaterno;
	}

	public WSFaceLogin setApaterno(String apaterno)
	{
		this.apaterno = apaterno;
		return this;
	}

	public String getEmail()
	{
		return email;
	}

	public WSFaceLogin setEmail(String email)
	{
		this.email = email;
		return this;
	}

	public String getBirth()
	{
		return birth;
	}

	public WSFaceLogin setBirth(String birth)
	{
		this.birth = birth;
		return this;
	}

	public String getPais()
	{
		return pais;
	}

	public WSFaceLogin setPais(String pais)
	{
		this.pais = pais;
		return this;
	}

	public String getSexo()
	{
		return sexo;
	}

	public WSFaceLogin setSexo(String sexo)
	{
		this.sexo = sexo;
		return this;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (show)
		{
			progress = new ProgressDialog(context);
			progress.setTitle("Espere por favor..");
			progress.setMessage("Enviando datos...");
			progress.setIndeterminate(true);
			progress.setIcon(R.drawable.ic_launcher);
			progress.show();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... values)
	{
		// Names and values pair by position, so a new field needs the same index in both arrays;
		// "idplat" takes its value from a string resource rather than a setter.
		String paramNames[] = { "idplat", "idfb", "nombre", "apaterno",
				"email", "nacimiento", "pais", "sexo" };
		String paramValues[] = { context.getString(R.string.idplataforma),
				getIdFace(), getNombre(), getApaterno(), getEmail(),
				getBirth(), getPais(), getSexo() };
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
	protected void onPostExecute(JSONObject result)
	{
		super.onPostExecute(result);
		if (show)
		{
			if (progress.isShowing())
			{
				progress.dismiss();
			}
		}
		// Without a listener, the result is dropped once the dialog is closed.
		if (loginListener != null)
		{
			if (result == null)
			{
				loginListener.error("-1", "No pudo obtenerse resultados");
				return;
			}
			try
			{
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0"))
				{
					loginListener.loginSuccess(result.getString("idusuario"));
				}
				else
				{
					loginListener.error(errorcode, result.getString("errortext"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// The exception message becomes the error text, unlike the fixed text used for a
				// missing reply.
				loginListener.error("-1", e.getMessage());
			}
		}
	}

	public void setLoginListener(WSLoginListener listener)
	{
		this.loginListener = listener;
	}
}
