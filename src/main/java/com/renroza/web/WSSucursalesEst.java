/*
 * Looks up the branches tied to one membership id on a background thread and delivers them to a
 * WSSucursalesListener as Sucursal objects. The caller sets the id and the listener before
 * execute(); onPreExecute shows a progress dialog, doInBackground posts idmembresia to the
 * branches-by-id endpoint and parses the body, and onPostExecute closes the dialog and maps the
 * JSON to a success or error callback.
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

public class WSSucursalesEst extends AsyncTask<Void, Void, JSONObject> {
    Context context;
    /**
     * Sent as the only request parameter, idmembresia; it must be set before execute() since
     * doInBackground reads it on the worker thread.
     */
    String idMembresia;
    WSSucursalesListener sucursalesListener;
    private ProgressDialog progress;

    public WSSucursalesEst(Context context) {
        this.context = context;
    }

    /**
     * Base URL from the app's private preferences plus the by-id endpoint path; when no base URL
     * is saved, only the path remains.
     */
    public String getUrl(){
        SharedPreferences sharedPrefs=context.getSharedPreferences(context.getString(R.string.pref_name),Context.MODE_PRIVATE);
        String prevUrl=sharedPrefs.getString(context.getString(R.string.pref_server_url), "");
        return prevUrl+context.getString(R.string.ws_sucursales_xid);
    }

    public String getIdMembresia() {
        return idMembresia;
    }

    /**
     * Unlike the setters of WSSucursalesAll, these return void and cannot be chained.
     */
    public void setIdMembresia(String idMembresia) {
        this.idMembresia = idMembresia;
    }

    public void setSucursalesListener(WSSucursalesListener sucursalesListener) {
        this.sucursalesListener = sucursalesListener;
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

    @Override
    protected JSONObject doInBackground(Void... params) {
        String[] paramNames=new String[]{"idmembresia"};
        String[] paramValues=new String[]{getIdMembresia()};
        WSAsync async=new WSAsync(getUrl(),paramNames,paramValues);
        String resp=async.ejecutarWS();
        // Stays null when the request returns null or the body is not a JSON object; onPostExecute
        // turns that into error "-1".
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
        // progress is created in onPreExecute, which AsyncTask runs before this method, so it is
        // non-null here.
        if(progress.isShowing())progress.dismiss();
        if(jsonObject!=null){
            try {
                String errorcode=jsonObject.getString("errorcode");
                // Errorcode "0" is success; other codes reach the listener with the server's
                // errortext, and a missing errortext lands in the catch below as "-1".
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
                        // Unlike WSSucursalesAll, empty coordinates are not mapped to 0 here. Both
                        // values must be numeric strings, or the listener gets error "-1".
                        double lat=Double.parseDouble(slat);
                        double lng=Double.parseDouble(slon);
                        String direccion=object.getString("direccion");
                        String empresa=object.getString("nombre_empresa");
                        String idFoursquare=object.getString("idfoursquare");
                        Sucursal sucursal=new Sucursal(id,idempresa,nombre,lat,lng,direccion,empresa,idFoursquare);
                        sucursales.add(sucursal);
                    }
                    // An empty sucursales array still counts as success and delivers an empty
                    // list.
                    if(sucursalesListener!=null)sucursalesListener.success(sucursales);
                }
                else{
                    if(sucursalesListener!=null)sucursalesListener.error(errorcode,jsonObject.getString("errortext"));
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                if(sucursalesListener!=null)sucursalesListener.error("-1","No pudo obtenerse resultados");
            }
        }
        else{
            if(sucursalesListener!=null)sucursalesListener.error("-1","No pudo obtenerse resultados");
        }
    }
}
