/*
 * Toggles the like state of one promotion for the stored user on a background thread, behind a
 * progress dialog. The user id is read from shared preferences once, at construction, and setPromo
 * must be called before execute() because doInBackground reads the promo. On errorcode "0", the
 * listener gets the same Promo object back; server errors and read failures are shown as a Toast
 * instead of going to the listener.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.interfaces.WSLikeSuccessListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Promo;

import org.json.JSONException;
import org.json.JSONObject;

public class WSLike extends AsyncTask<Void, Void, JSONObject>
{
	Context con;
	Promo promo;
	String idUsuario;
	ProgressDialog progress;
	WSLikeSuccessListener likeListener;

	public WSLike(Context con)
	{
		this.con = con;
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// Falls back to an empty string when no user id is saved, and later changes to the stored
		// id are not seen by this instance.
		idUsuario = settings.getString(con.getString(R.string.pref_user_id), "");
	}

	public String getUrl()
	{
		SharedPreferences settings = con.getSharedPreferences(
				con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl = settings.getString(con.getString(R.string.pref_server_url), "");
		return prevUrl + con.getString(R.string.ws_promo_setlike);
	}

	public void setPromo(Promo promo)
	{
		this.promo = promo;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progress = new ProgressDialog(con);
		progress.setMessage("Enviando datos...");
		progress.setTitle("Espere por favor..");
		progress.setIndeterminate(true);
		progress.setIcon(R.drawable.ic_launcher);
		progress.show();
	}

	@Override
	protected JSONObject doInBackground(Void... arg0)
	{
		String paramNames[] = { "idUsuario", "idPromo", "Like" };
		// The value is the opposite of the current state: a promo already liked sends "0", and one
		// not yet liked sends "1".
		String paramValues[] = { idUsuario, promo.getId(),
				(promo.isLiked() ? "0" : "1") };

		WSAsync async = new WSAsync(getUrl(), paramNames, paramValues);
		String respuesta = async.ejecutarWS();
		if (respuesta != null)
		{
			try
			{
				return new JSONObject(respuesta);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result)
	{
		super.onPostExecute(result);
		if (progress != null)
		{
			if (progress.isShowing())
			{
				progress.dismiss();
			}
		}
		// A missing or unparsable reply only closes the dialog, with no Toast and no listener
		// call.
		if (result != null)
		{
			try
			{
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0"))
				{
					if(likeListener!=null)
					{
						likeListener.likeSuccess(promo);
					}
				}
				else
				{
					Toast.makeText(con, result.getString("errortext"),
							Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(con, "Error", Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void setLikeListener(WSLikeSuccessListener likeListener)
	{
		this.likeListener = likeListener;
	}

}
