/*
 * Downloads one reward's details for a membership, saves it locally when that membership's card is
 * already stored, and passes the built RewardCard to a WSRewardInfoListener. The user id comes
 * from shared preferences in the constructor; the caller sets the membership and reward ids and
 * the listener before execute(). doInBackground does both the request and the database write and
 * returns a status string. onPostExecute reads that string: an empty string means success and
 * hands over newRew, while any other text, or null, goes to rewardError.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSRewardInfoListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.RewardCard;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRewardInfo extends AsyncTask<String, Void, String>{
	ProgressDialog pd;
	String idmembresia;
	String idrecompensa;
	Context con;
	/**
	 * Set by doInBackground only on a successful reply, and read in onPostExecute when the status
	 * is the empty string.
	 */
	RewardCard newRew;
	WSRewardInfoListener rewardListener;
	String idusuario;
	
	public WSRewardInfo(Context con){
		this.con=con;
		SharedPreferences settings=con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// Defaults to "0" when no user id is stored; it is sent as the third request value.
		idusuario=settings.getString(con.getString(R.string.pref_user_id), "0");
	}
	public String getUrl(){
		SharedPreferences prefs=con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(con.getString(R.string.pref_server_url), "");
		return prevUrl+con.getString(R.string.ws_reward_getinfo);
	}
	public String getIdmembresia() {
		return idmembresia;
	}
	public void setIdmembresia(String idmembresia) {
		this.idmembresia = idmembresia;
	}
	public String getIdrecompensa() {
		return idrecompensa;
	}
	public void setIdrecompensa(String idrecompensa) {
		this.idrecompensa = idrecompensa;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd=new ProgressDialog(con);
		pd.setTitle("Espere por favor...");
		pd.setMessage("Cargando datos de la recompensa...");
		pd.setIndeterminate(true);
		pd.setIcon(R.drawable.ic_launcher);
		pd.show();
	}
	@Override
	protected String doInBackground(String... arg0) {
		//valores que se enviarán
		String[] params=new String[3];
		params[0]="idmembresia";
		params[1]="idrecompensa";
		params[2]="idusuario";
		String[] vals=new String[3];
		vals[0]=getIdmembresia();
		vals[1]=getIdrecompensa();
		// The user id read at construction goes third, matching params[2].
		vals[2]=idusuario;
		
		WSAsync ws=new WSAsync(getUrl(),params,vals);
		String resp=ws.ejecutarWS();
		if(resp!=null){
			try {
				JSONObject result = new JSONObject(resp);
				if(result!=null){
					String errorcode = result.getString("errorcode");
					if(errorcode.equals("0")){
						JSONObject reward = result.getJSONObject("recompensa");
						String rewid=reward.getString("idrecompensa");
						String titulo=reward.getString("titulo");
						String descripcion=reward.getString("desc");
						String tipo=reward.getString("tipo");
						String caduca=reward.getString("fechacaducidad");
						int tipo_caduca=reward.getInt("tipocaducidad");
						// The card id is the membership id set by the caller, not a field of the
						// reply.
						String tarid=getIdmembresia();
						// A newly fetched reward starts with no collected amount; cantidad from
						// the reply is the amount needed.
						int cantActual=0;
						int cantNecesaria=Integer.parseInt(reward.getString("cantidad"));
						String imagen=reward.getString("imagen");
						String fondo=reward.getString("imagenoff");
						String sello=reward.getString("imagenon");
						String sucursales=reward.getString("sucursales");
						String info=reward.getString("info");
						// Lower-cased so that "True" or "TRUE" also count as true in the equals
						// check below.
						String rest=reward.getString("restriccionxdia").toLowerCase(Locale.getDefault());
						String fechamodificacion= reward.getString("fechamodif");
						newRew=new RewardCard(rewid,titulo, descripcion, tarid, tipo, cantActual, cantNecesaria, imagen,fondo,sello, sucursales,1, caduca, tipo_caduca, info,fechamodificacion, rest.equals("true"));
						//se guarda la recompensa en database
						TarjetaData data= new TarjetaData(con);
						// When no card for this membership is stored locally, nothing is saved,
						// yet the reward is still reported as a success with "".
						if(data.hayTarjeta(getIdmembresia())){
							long rows = data.saveReward(rewid, tarid,titulo,descripcion,cantActual,cantNecesaria,caduca,tipo_caduca,tipo,imagen,fondo,sello, sucursales,info,fechamodificacion,rest.equals("true"));
							// Only a positive row result from saveReward counts as saved; zero or
							// a negative value yields the error text.
							if(rows>0){
								return "";
							}else{
								return "No se pudo agregar la recompensa";
							}
						}else{
							return "";
						}
					}else{
						return result.getString("errortext");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing key returns the parser message, which onPostExecute passes to
				// rewardError.
				return e.getMessage();
			}
		}
		// Reached when no response came back, so rewardError receives null as its text.
		return null;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(pd.isShowing()){
			pd.dismiss();
		}
		// Only the empty string is success; null and any error text both go to rewardError.
		if(result!=null && result.equals("")){
			rewardListener.rewardSuccess(newRew);
		}else{
			rewardListener.rewardError(result);
		}
	}
	public void setRewardListener(WSRewardInfoListener listener){
		this.rewardListener=listener;
	}
}
