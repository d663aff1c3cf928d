/*
 * Registers a push token for the current user with the server in the background and records the
 * outcome with BeriaUtils.setSendPush. Nothing is reported back to the caller. The token is read
 * in doInBackground, so setToken must be called before execute.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;

import org.json.JSONObject;

public class WSPush extends AsyncTask<Void, Void, Void> {

    String token;
    String idusuario;

    Context context;

    public WSPush(Context context) {
        this.context = context;
    }

    private String getUrl() {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.pref_name),
                Context.MODE_PRIVATE);
        String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");

        return prevUrl + context.getString(R.string.ws_user_push);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        String[] params = { "idusuario", "token", "idplat" };
        // Values match params by index: the user id, the token and the platform id string
        // resource.
        String[] vals = { BeriaUtils.getUserId(context), getToken(), context.getString(R.string.idplataforma) };

        WSAsync ws = new WSAsync(getUrl(), params, vals);
        String resp = ws.ejecutarWS();

        if (resp != null) {
            try {
                JSONObject json = new JSONObject(resp);

                // A reply with an errorcode key sets the flag false, whatever that key's value; a
                // reply without it sets the flag true.
                if (json.has("errorcode"))
                    BeriaUtils.setSendPush(context, false);
                else
                    BeriaUtils.setSendPush(context, true);
            } catch (Exception e) {
                e.printStackTrace();
                BeriaUtils.setSendPush(context, true);
            }
        } else {
            BeriaUtils.setSendPush(context, true);
        }

        return null;
    }
}
