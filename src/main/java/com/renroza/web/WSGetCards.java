/*
 * Requests the list of card images from the server with no parameters and turns the "tarjetas"
 * array into CustomCard objects on the UI thread. Each run makes at most one listener call: the
 * list on errorcode "0", the server's errortext on another code, the exception message on any
 * failure while reading, or a fixed message when no reply was parsed. No progress dialog is shown.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.GetCardsListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetCards extends AsyncTask<Void, Void, JSONObject>
{
	Context context;
	GetCardsListener cardsListener;

	public WSGetCards(Context context)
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
		return prevUrl + context.getString(R.string.ws_customs_getcards);
	}

	@Override
	protected JSONObject doInBackground(Void... values)
	{
		String paramNames[] = {  };
		String paramValues[] = {  };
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
		if (result != null)
		{
			try
			{
				String errorcode = result.getString("errorcode");
				if (errorcode.equals("0"))
				{
					JSONArray array = result.getJSONArray("tarjetas");
					ArrayList<CustomCard> lista = new ArrayList<CustomCard>();
					// Each card takes idimagen, imagen and nombre in that constructor order; an
					// empty array still delivers an empty list.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject obj = array.getJSONObject(i);
						CustomCard card = new CustomCard(
								obj.getString("idimagen"),
								obj.getString("imagen"),
								obj.getString("nombre"));
						lista.add(card);
					}
					if (cardsListener != null)
					{
						cardsListener.cardsReceived(lista);
					}
					// A delivered list or a specific error returns early; only a missing answer
					// reaches the generic error at the end.
					return;
				}
				else
				{
					if (cardsListener != null)
					{
						cardsListener.error(result.getString("errortext"));
					}
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (cardsListener != null)
				{
					cardsListener.error(e.getMessage());
				}
				return;
			}
		}
		if (cardsListener != null)
		{
			cardsListener.error("No se pudo obtener la información");
		}
	}

	public void setCardsListener(GetCardsListener cardsListener)
	{
		this.cardsListener = cardsListener;
	}

}
