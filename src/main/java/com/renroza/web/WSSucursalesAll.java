/*
 * Fetches a list of branches from the server on a background thread, sending a latitude, longitude
 * and count, and hands the parsed Sucursal objects to a WSSucursalesListener. Callers configure it
 * with the chainable setters and setSucursalesListener before execute(), because doInBackground
 * reads those fields on the worker thread. onPreExecute shows a progress dialog, doInBackground
 * only performs the request and the JSON parse, and onPostExecute closes the dialog and turns the
 * response into success or error callbacks on the UI thread.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.interfaces.WSSucursalesListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Sucursal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSSucursalesAll extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Query values sent as the slat, slon and cantidad parameters; left unset they stay 0 and go
     * out as "0.0", "0.0" and "0".
     */
    double latitud,longitud;
    int cantidad;
    Context context;
    /**
     * Optional; when null, results and errors are still parsed but nobody is told.
     */
    WSSucursalesListener sucursalesListener;
    private ProgressDialog progress;

    public WSSucursalesAll(Context context) {
        this.context = context;
    }

    /**
     * Joins the server base URL saved in the app's private preferences with the branch-list
     * endpoint path; with no saved base URL the default "" leaves only the path.
     */
    public String getUrl(){
        SharedPreferences sharedPrefs=context.getSharedPreferences(context.getString(R.string.pref_name),Context.MODE_PRIVATE);
        String prevUrl=sharedPrefs.getString(context.getString(R.string.pref_server_url), "");
        return prevUrl+context.getString(R.string.ws_sucursales_list);
    }

    public double getLatitud() {
        return latitud;
    }

    /**
     * Setters return this so they chain, e.g. new
     * WSSucursalesAll(ctx).setLatitud(19.4).setLongitud(-99.1).setCantidad(10).
     */
    public WSSucursalesAll setLatitud(double latitud) {
        this.latitud = latitud;
        return this;
    }

    public double getLongitud() {
        return longitud;
    }

    public WSSucursalesAll setLongitud(double longitud) {
        this.longitud = longitud;
        return this;
    }

    public int getCantidad() {
        return cantidad;
    }

    public WSSucursalesAll setCantidad(int cantidad) {
        this.cantidad = cantidad;
        return this;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        String[] paramNames=new String[]{"slat","slon","cantidad"};
        // Values are sent as decimal strings: a latitude of 19.4 becomes "19.4".
        String[] paramValues=new String[]{Double.toString(getLatitud()),Double.toString(getLongitud()),Integer.toString(getCantidad())};
        WSAsync async=new WSAsync(getUrl(),paramNames,paramValues);
        String resp=async.ejecutarWS();
        // A null body and text that is not a JSON object both leave obj null, which onPostExecute
        // reports as error "-1".
        JSONObject obj=null;
        if(resp!=null){
            try {
                obj=new JSONObject(resp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // The dialog created in onPreExecute is closed before any listener call, whatever the
        // outcome.
        if(progress.isShowing())progress.dismiss();
        if(jsonObject!=null){
            try {
                String errorcode=jsonObject.getString("errorcode");
                // Only errorcode "0" counts as success; any other code reaches the listener
                // together with the server's errortext.
                if(errorcode.equals("0")){//Exito
                    ArrayList<Sucursal> sucursales=new ArrayList<Sucursal>();
                    JSONArray array=jsonObject.getJSONArray("sucursales");
                    for(int i=0;i<array.length();i++){
                        JSONObject object=array.getJSONObject(i);
                        String id=object.getString("idsucursal");
                        String idempresa=object.getString("idempresa");
                        String nombre=object.getString("nombre");
                        String slat=object.getString("latitud");
                        String slon=object.getString("longitud");
                        double lat=0,lng=0;
                        // An empty coordinate string maps to 0, so a branch without a location is
                        // kept at 0,0 instead of failing the list.
                        if(!slat.equals(""))lat=Double.parseDouble(slat);
                        if(!slon.equals(""))lng=Double.parseDouble(slon);
                        String direccion=object.getString("direccion");
                        String empresa=object.getString("nombre_empresa");
                        String idFoursquare=object.getString("idfoursquare");
                        Sucursal sucursal=new Sucursal(id,idempresa,nombre,lat,lng,direccion,empresa,idFoursquare);
                        sucursales.add(sucursal);
                    }
                    if(sucursalesListener!=null)sucursalesListener.success(sucursales);
                }
                else{
                    if(sucursalesListener!=null)sucursalesListener.error(errorcode,jsonObject.getString("errortext"));
                }
            } catch (JSONException e) {
                // A missing key in the envelope or in any one branch discards the whole list; the
                // listener sees only the generic error "-1".
                e.printStackTrace();
                if(sucursalesListener!=null)sucursalesListener.error("-1","No pudo obtenerse resultados");
            }
        }
        else{
            if(sucursalesListener!=null)sucursalesListener.error("-1","No pudo obtenerse resultados");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress=new ProgressDialog(context);
        progress.setTitle("Cargando datos de las sucursales");
        progress.setMessage("Espere por favor..");
        progress.setIndeterminate(true);
        progress.setIcon(R.drawable.ic_launcher);
        progress.show();
    }

    public void setSucursalesListener(WSSucursalesListener sucursalesListener) {
        this.sucursalesListener = sucursalesListener;
    }
}
