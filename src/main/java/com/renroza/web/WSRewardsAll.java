/*
 * Registers a new membership card for the stored user on the server, saves the card in the local
 * database, then downloads and saves all of its rewards, all in one background task. The first
 * call must return errorcode "0" and the card must save before the rewards request is made. An
 * optional extra RewardCard is saved between those two steps. Progress messages go through
 * publishProgress to the dialog. The result is null on full success, or a map with "error" and
 * "text" keys from the first failure, which onPostExecute passes to a WSRewardListener.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSRewardListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*Clase que se encarga de registrar la nueva tarjeta y descargar sus recompensas*/
public class WSRewardsAll extends AsyncTask<TarjetaNueva, String, HashMap<String, String>> {
	Context context;
	ProgressDialog pd;
	String idUsuario;
	/**
	 * Optional reward stored for the new card right after the card itself is saved and before the
	 * downloaded rewards.
	 */
	RewardCard rewardExtra;
	/**
	 * Card image; when present its Base64 text replaces the card's URL before the card is saved.
	 */
	Bitmap bmp;
	
	WSRewardListener rewardsListener;
	
	public WSRewardsAll(Context context,Bitmap bmp){
		this.context=context;
		this.bmp=bmp;
		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		setIdUsuario(settings.getString(
				context.getString(R.string.pref_user_id), "0"));
	}
	/**
	 * This constructor sets neither the user id nor the bitmap, so idUsuario stays null unless
	 * setIdUsuario is called before execute().
	 */
	public WSRewardsAll(Context context){
		this.context=context;
	}
	public String getUrlRegister(){
		SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl+context.getString(R.string.ws_user_membresia_register);
	}
	public String getUrlRewards(){
		SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl+context.getString(R.string.ws_rewards_delta);
	}
	public String getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(String idUsuario) {
		this.idUsuario = idUsuario;
	}
	
	public RewardCard getRewardExtra() {
		return rewardExtra;
	}

	public void setRewardExtra(RewardCard rewardExtra) {
		this.rewardExtra = rewardExtra;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd=new ProgressDialog(context);
		pd.setTitle("Espere por favor...");
		pd.setMessage("Guardando tarjeta...");
		pd.setIndeterminate(true);
		pd.setIcon(R.drawable.ic_launcher);
		pd.show();
	}
	/**
	 * execute() must be given at least one TarjetaNueva; only the first one is used, both for
	 * registration and as the owner of every saved reward.
	 */
	@Override
	protected HashMap<String, String> doInBackground(TarjetaNueva... tarjeta) {
		//guardar la tarjeta que se acaba de dar de alta, y de una vez guardar las recompensas
		//se obtienen los datos de usuario de un registro anterior que se hace al obtener el idusuario
		String[] params=new String[2];
		params[0]="idusuario";
		params[1]="idmembresia";
		
		String[] vals=new String[2];
		vals[0]=getIdUsuario();
		vals[1]=tarjeta[0].getId();
		
		// First request: registers the membership under the user id; nothing is stored locally
		// unless it answers errorcode "0".
		WSAsync ws=new WSAsync(getUrlRegister(),params,vals);
		String resp=ws.ejecutarWS();
		
		//Para regresar el error.
		HashMap<String, String> map;
		
		//respuesta a nivel de servidor, si pudo o no registrar la membresía
		if(resp!=null){
			try {
				JSONObject result = new JSONObject(resp);
				String errorcode = result.getString("errorcode");
				if(errorcode.equals("0")){
					//Guardar la tarjeta en database
					TarjetaData data=new TarjetaData(context);
					
					if(bmp!=null){
						String base64=BeriaUtils.Base64encode(bmp);
						tarjeta[0].setUrl(base64);
					}
					long row = data.saveTarjeta(tarjeta[0].getTipo(), tarjeta[0].getId(), tarjeta[0].getUrl(), tarjeta[0].getNombre(), tarjeta[0].getAutorizacion(), tarjeta[0].getRequisito(), tarjeta[0].getNombre_puntos(),tarjeta[0].getPuntos(), tarjeta[0].getInicio(), tarjeta[0].getDesc(), tarjeta[0].getRest_x_dia(),tarjeta[0].getSucursales(),tarjeta[0].getFechamodificacion());
					System.out.println("se ah agregado la fecha a database membresía:"+tarjeta[0].getFechamodificacion());
					// A row id of -1 stops here with "No se pudo guardar la tarjeta"; any other
					// value continues to the rewards download.
					if(row!=-1){
						//Si se puede guardar en la base de datos
						publishProgress("Cargando recompensas...");
						if(rewardExtra!=null){
							data.saveReward(rewardExtra);
						}
						//Descargar todas las recompensas de la membresía
						String[] rewardParams=new String[4];
						rewardParams[0]="idmembresia";
						rewardParams[1]="idusuario";
						rewardParams[2]="recompensas";
						rewardParams[3]="fechas";
						
						String[] rewardVals=new String[4];
						rewardVals[0]=tarjeta[0].getId();
						rewardVals[1]=getIdUsuario();
						// Both recompensas and fechas are fixed at "0" for every newly registered
						// card.
						rewardVals[2]="0";
						rewardVals[3]="0";
						
						// ws and resp are reused, so from here on resp holds the rewards reply,
						// not the registration reply.
						ws=new WSAsync(getUrlRewards(),rewardParams,rewardVals);
						resp=ws.ejecutarWS();
						System.out.println("que trae="+resp);
						if(resp!=null){
							try {
								publishProgress("Guardando recompensas...");
								result = new JSONObject(resp);
								errorcode = result.getString("errorcode");
								if(errorcode.equals("0")){
									JSONArray array=result.getJSONArray("recompensas");
									for(int i=0;i<array.length();i++){
										JSONObject json=array.getJSONObject(i);
										String rewid=json.getString("idrecompensa");
										String titulo=json.getString("titulo");
										String descripcion=json.getString("desc");
										String tipo=json.getString("tipo");
										String caduca=json.getString("fechacaducidad");
										int tipo_caduca=json.getInt("tipocaducidad");
										// Every downloaded reward is tied to the new card's id and
										// starts with a collected amount of zero.
										String tarid=tarjeta[0].getId();
										int cantActual=0;
										int cantNecesaria=Integer.parseInt(json.getString("cantidad"));
										String imagen=json.getString("imagen");
										String fondo=json.getString("imagenoff");
										String sello=json.getString("imagenon");
										String sucursales=json.getString("sucursales");
										String info=json.getString("info");
										String rest=json.getString("restriccionxdia").toLowerCase(Locale.getDefault());
										String fechamodificacion= json.getString("fechamodif");
										// Rewards are saved one at a time as they are read, so a
										// JSONException part way through leaves the card and the
										// earlier rewards stored while the task still reports an
										// error.
										data.saveReward(rewid, tarid,titulo,descripcion,cantActual,cantNecesaria,caduca,tipo_caduca,tipo,imagen,fondo,sello, sucursales,info,fechamodificacion,rest.equals("true"));
										System.out.println("se ah agregado la fecha a database recompensa :"+fechamodificacion);
									}
									// Null is the success signal that onPostExecute checks for.
									return null;//función exitosa
								}else{
									map=new HashMap<String, String>();
									map.put("error", errorcode);
									map.put("text", result.getString("errortext"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// The card is already stored by this point, so a rewards parse
								// failure reports an error while the new card stays in the
								// database.
								map=new HashMap<String, String>();
								map.put("error", "-1");
								map.put("text", "No se pudo obtener las recompensas");
							}
						}else{
							map=new HashMap<String, String>();
							map.put("error", "-1");
							map.put("text", "No se pudo obtener las recompensas");
						}
					}else{
						map=new HashMap<String, String>();
						map.put("error", "-1");
						map.put("text", "No se pudo guardar la tarjeta");
					}
				}else{
					map=new HashMap<String, String>();
					map.put("error", errorcode);
					map.put("text", result.getString("errortext"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				map=new HashMap<String, String>();
				map.put("error", "-1");
				map.put("text", "No pudo guardarse la membresía");
			}
		}else{
			map=new HashMap<String, String>();
			map.put("error", "-1");
			map.put("text", "No pudo guardarse la membresía");
		}
		// Every failure branch assigns map, so the value returned here is always a non-null error
		// map.
		return map;//si llegó aquí es porque hubo un error
	}
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Only the first published string is shown; each call replaces the previous message.
		pd.setMessage(values[0]);
	}
	@Override
	protected void onPostExecute(HashMap<String, String> result) {
		super.onPostExecute(result);
		if(pd.isShowing()){
			pd.dismiss();
		}
		if(rewardsListener!=null){
			if(result==null){
				//successfully downloaded rewards
				rewardsListener.success();
			}else{
				// The map holds the server's errorcode and errortext, or "-1" with a fixed message
				// for local and parsing failures.
				rewardsListener.error(result.get("error"), result.get("text"));
			}
		}
	}
	public void setRewardsListener(WSRewardListener listener){
		this.rewardsListener=listener;
	}
}
