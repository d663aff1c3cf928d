/*
 * Runs one background request that posts idMembresia, recompensas, the stored user id and fechas
 * to the server, then applies the JSON reply to local storage through TarjetaData. Entries in
 * listamodif go to updateDeltaReward, entries in recompensas go to saveReward under idMembresia,
 * and ids listed in desactivas are deleted when found locally. Flags set during that work
 * (deleted, refreshreward, errorText) are fields that onPostExecute reads later on the UI thread.
 * onPostExecute then reports either an error or a success to whichever of the two listeners were
 * set.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSRewardsDeltaListener;
import com.renroza.interfaces.WSRewardsUpdate;
import com.renroza.loyalklip.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRewardsDelta extends AsyncTask<Void, Void, Integer> {
	Context context;
	/**
	 * Read once from preferences in the constructor, defaulting to "0" when no user id is stored.
	 */
	String idUsuario;
	String idMembresia;
	/**
	 * Starts as "0" and is replaced only by setRecompensas with a non-empty value.
	 */
	String recompensas;
	/**
	 * Sent as it is; it stays null unless setFechas is called before execute.
	 */
	String fechas;
	
	WSRewardsDeltaListener rewardsListener;
	/**
	 * Becomes true once at least one id from desactivas is found locally and deleted; it is passed
	 * to the success callback.
	 */
	boolean deleted;
    WSRewardsUpdate listener_refresh;
	/**
	 * Becomes true once any listamodif entry is applied; it is passed to listener_refresh.sucess.
	 */
	boolean refreshreward;
	/** Set when the query failed; onPostExecute then reports it instead of a success. */
	String errorText;
    public WSRewardsUpdate getListener_refresh() {
        return listener_refresh;
    }

    public void setListener_refresh(WSRewardsUpdate listener_refresh) {
        this.listener_refresh = listener_refresh;
    }

    public WSRewardsDelta(Context context){
		this.context=context;
		deleted=false;
		refreshreward=false;
		// The user id here and the base URL in getUrl come from the same private preferences file
		// named by pref_name.
		SharedPreferences settings=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    	this.idUsuario=settings.getString(context.getString(R.string.pref_user_id), "0");
    	recompensas="0";
	}
	public String getMembresiaId(){
		return idMembresia;
	}
	
	public void setMembresiaId(String  idMembresia){
		this.idMembresia=idMembresia;
	}
	
	public String getRecompensas(){
		return recompensas;
	}
	
	public void setRecompensas(String recompensas){
		// An empty string keeps the previous value, so an empty recompensas is never sent. Callers
		// must not pass null, since equals is called on the argument.
		if(!recompensas.equals("")){
			this.recompensas=recompensas;	
		}
		
	}
	public String getUrl(){
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    	String prevUrl = prefs.getString(context.getString(R.string.pref_server_url), "");
    	// Joins the stored base URL and the endpoint path; when no base URL is stored, only the
    	// path remains.
    	return prevUrl + context.getString(R.string.ws_rewards_delta);
	}
	public void setFechas(String fechas){
		this.fechas = fechas;
	}
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		// Stays 0 when there is no response, when the errorcode is not "0", or when parsing fails;
		// no response and a failed parse also set errorText.
		int cantidad=0;
		// params and vals are matched by index, so the two arrays must keep the same order.
		String[] params = {"idmembresia","recompensas", "idusuario", "fechas"};
		String[] vals = {getMembresiaId(),getRecompensas(),idUsuario, fechas};
		WSAsync async = new WSAsync(getUrl(), params, vals);
		String resp = async.ejecutarWS();
		if(resp!=null){
			JSONObject result;
			try {
				result = new JSONObject(resp);
				if(result!=null){
					String errorcode=result.getString("errorcode");
					if(errorcode.equals("0")){
                        // listamodif and recompensas are both required keys. If either is missing,
                        // getJSONArray throws and the catch sets errorText. Database writes
                        // already made for earlier entries are kept.
                        JSONArray arraymodif = result.getJSONArray("listamodif");
                        for(int i=0;i<arraymodif.length();i++){
                            JSONObject jsonmodif = arraymodif.getJSONObject(i);
                            // Entries whose idrecompensa is "0" are skipped and do not set
                            // refreshreward.
                            if(!jsonmodif.getString("idrecompensa").equals("0")){
                                String desc =  jsonmodif.getString("desc");
                                String fechamodificacion = jsonmodif.getString("fechamodif");
                                String idrecompensa =  jsonmodif.getString("idrecompensa");
                                String imagen =  jsonmodif.getString("imagen");
                                String imagenoff =  jsonmodif.getString("imagenoff");
                                String imagenon =  jsonmodif.getString("imagenon");
                                String info =   jsonmodif.getString("info");
                                String sucursales = jsonmodif.getString("sucursales");
                                String titulo = jsonmodif.getString("titulo");
                                TarjetaData tardata= new TarjetaData(context);
                                tardata.updateDeltaReward(
                                        idrecompensa,
                                        desc,
                                        fechamodificacion,
                                        imagen,
                                        imagenon,
                                        imagenoff,
                                        info,
                                        sucursales,
                                        titulo);
                                refreshreward=true;
                                System.out.println("si entro lista modif");
                            }
                        }
						JSONArray array=result.getJSONArray("recompensas");
						for(int i=0;i<array.length();i++){
							JSONObject j=array.getJSONObject(i);
							String idRecompensa=j.getString("idrecompensa");
							String titulo=j.getString("titulo");
							String descripcion=j.getString("desc");
							String tipo=j.getString("tipo");
							String vigencia=j.getString("fechacaducidad");
                            // tipocaducidad must be numeric. Otherwise getInt throws
                            // JSONException, which ends both loops through the catch.
                            int tipo_caducidad = j.getInt("tipocaducidad");
							String idTarjeta=idMembresia;
							// Each saved reward starts with zero previous points, and its required
							// points are parsed from cantidad; for example, "10" becomes 10.
							int puntosAnteriores=0;
							int puntosNecesarios=Integer.parseInt(j.getString("cantidad"));
							String fotoRec=j.getString("imagen");
							String fondo=j.getString("imagenoff");
							String sello=j.getString("imagenon");
							String sucursal=j.getString("sucursales");
							String letra=j.getString("info");
							// restriccionxdia is lowercased, so "TRUE" or "True" both become true
							// in saveReward; any other text becomes false.
							String tipoRed=j.getString("restriccionxdia").toLowerCase(Locale.getDefault());
                            String fechamodificacion = j.getString("fechamodif");

							TarjetaData data= new TarjetaData(context);
							data.saveReward(idRecompensa, idTarjeta, titulo, descripcion, 
									puntosAnteriores, puntosNecesarios, vigencia, tipo_caducidad, tipo, fotoRec, fondo, sello, 
									sucursal, letra, fechamodificacion, tipoRed.equals("true"));
							System.out.println("si entro lista recompensas");
						}
                        // desactivas is optional; when it is missing, empty or "0", no deletion
                        // happens. A value such as "12,15" splits into "12" and "15". Each id is
                        // deleted only if hayRewardById finds it under this membership.
                        if(result.has("desactivas")&&!result.getString("desactivas").equals("")&&!result.getString("desactivas").equals("0")){
                            String[] reds = result.getString("desactivas").split("[,]");

                            TarjetaData data= new TarjetaData(context);
                            boolean exists;
                            for (String redid: reds){
                                exists = data.hayRewardById(redid, getMembresiaId());
                                if(exists){
                                    System.out.println("*** Delete " + redid);
                                    deleted=true;
                                    data.deleteReward(redid, getMembresiaId());
                                }
                            }
                        }

						// The returned count is the number of entries in recompensas; entries in
						// listamodif and desactivas are not counted.
						cantidad=array.length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorText = e.getMessage();
			}
			
		} else {
			errorText = "No pudo obtenerse resultados";
		}
		return cantidad;
	}
	
	@Override
	protected void onPostExecute(Integer result){
		super.onPostExecute(result);
		
		// An error from doInBackground goes to both listeners with code "-1", and neither success
		// call is made.
		if(errorText!=null){
			if(rewardsListener!=null){
				rewardsListener.error("-1", errorText);
			}
			if(listener_refresh!=null){
				listener_refresh.error("-1", errorText);
			}
			return;
		}
		// A non-zero server errorcode leaves errorText null, so this success path also runs in
		// that case, with result 0.
		if(rewardsListener!=null){
			rewardsListener.success(result, deleted);
		}
        if(listener_refresh!=null){
            // listener_refresh receives only refreshreward; the count and the deleted flag go only
            // to rewardsListener.
            listener_refresh.sucess(refreshreward);
        }
	}
	
	public void setRewardsListener(WSRewardsDeltaListener listener){
		this.rewardsListener=listener;
	}
}
