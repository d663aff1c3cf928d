/*
 * Logs a user in with email and password on a background thread, behind a progress dialog, and
 * reports the result through WSLoginListener. Callers set the credentials through chained setters
 * and then call execute(). Before the login request, the background step calls
 * BgTasks.verificarPendientes with the same context, so that call completes first. Errorcode "0"
 * passes the server's idusuario to loginSuccess; another code, a missing reply or a JSON failure
 * goes to error.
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

public class WSLogin extends AsyncTask<Void, Void, JSONObject>
{
	Context context;
	private ProgressDialog progress;
	WSLoginListener loginListener;
	String email, password;

	public WSLogin(Context context)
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
		return prevUrl + context.getString(R.string.ws_user_login);
	}

	public String getEmail()
	{
		return email;
	}

	public WSLogin setEmail(String email)
	{
		this.email = email;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public WSLogin setPassword(String password)
	{
		this.password = password;
		return this;
	}

	@Override
	protected JSONObject doInBackground(Void... values)
	{
		// Runs off the UI thread, and the login request waits until it returns.
		BgTasks.verificarPendientes(context);
		String paramNames[] = { "email", "pwd" };
		String paramValues[] = { getEmail(), getPassword() };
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
		// progress is set in onPreExecute, which AsyncTask always runs first on the UI thread.
		if (progress.isShowing())
		{
			progress.dismiss();
		}
		if (loginListener != null)
		{
			// A missing or unparsable reply becomes error("-1") and returns before any field is
			// read.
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
				// A missing idusuario or errortext also lands here, with the JSON exception
				// message as the text.
				loginListener.error("-1", e.getMessage());
			}
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setTitle("Iniciando sesión");
		progress.setMessage("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

	public void setLoginListener(WSLoginListener listener)
	{
		this.loginListener = listener;
	}
}
