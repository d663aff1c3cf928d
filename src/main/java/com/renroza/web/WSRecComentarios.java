/*
 * Fetches the comment list for one reward, scoped by company, branch, membership and user ids, and
 * hands it to a WSRecCommListener as Comentario objects. The caller sets the five ids and the
 * listener before execute(). The optional ProgressBar is made visible in onPreExecute and hidden
 * at the end of onPostExecute whatever the outcome. doInBackground posts the ids and parses the
 * reply to JSON. onPostExecute turns the "comentarios" array into a list, or reports an error code
 * with its text.
 */
package com.renroza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.renroza.interfaces.WSRecCommListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Comentario;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRecComentarios extends AsyncTask<Void, Void, JSONObject>{
	Context context;
	ProgressBar progress;
	String idEmpresa;
	String idSucursal;
	String idMembresia;
	String idRecompensa;
	String idUsuario;
	WSRecCommListener commentListener;
	/**
	 * progress may be null, in which case no indicator is shown or hidden.
	 */
	public WSRecComentarios(Context context,ProgressBar progress){
		this.context=context;
		this.progress=progress;
	}
	public String getUrl(){
		SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String prevUrl=prefs.getString(context.getString(R.string.pref_server_url), "");
		return prevUrl+context.getString(R.string.ws_comment_list);
	}
	public String getIdEmpresa(){
		return idEmpresa;
	}
	public void setIdEmpresa(String idEmpresa){
		this.idEmpresa=idEmpresa;
	}
	public String getIdSucursal(){
		return idSucursal;
	}
	public void setIdSucursal(String sucursal){
		this.idSucursal=sucursal;
	}
	public String getIdMembresia(){
		return idMembresia;
	}
	public void setIdMembresia(String idMembresia){
		this.idMembresia=idMembresia;
	}
	public String getIdRecompensa(){
		return idRecompensa;
	}
	public void setIdRecompensa(String idRecompensa){
		this.idRecompensa=idRecompensa;
	}
	public String getIdUsuario(){
		return idUsuario;
	}
	public void setIdUsuario(String idUsuario){
		this.idUsuario=idUsuario;
	}
	@Override
	protected JSONObject doInBackground(Void... arg0) {
		//valores que se enviarán
		String[] params={"idempresa","idsucursal","idmembresia","idrecompensa","idusuario"};
		// Order must match params: each id is sent under the key at the same index, and any id
		// never set is passed as null.
		String[] vals={getIdEmpresa(),getIdSucursal(),getIdMembresia(),getIdRecompensa(), getIdUsuario()};
		WSAsync ws=new WSAsync(getUrl(),params,vals);
		String resp=ws.ejecutarWS();
		//Respuesta a nivel de usuario, si se obtuvo o no
		JSONObject object=null;
		if(resp!=null){
			try {
				object = new JSONObject(resp);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null means either no response or a body that is not JSON; onPostExecute sends both to
		// the listener as "-1".
		return object;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(result!=null){
			try {
				String errorcode = result.getString("errorcode");
				if(errorcode.equals("0")){
					// The whole list is built before the listener is called, so one entry with a
					// missing field drops every comment rather than delivering part of the list.
					JSONArray array=result.getJSONArray("comentarios");
					ArrayList<Comentario> comentarios=new ArrayList<Comentario>();
					for(int i=0;i<array.length();i++){
						JSONObject json=array.getJSONObject(i);
						String id=json.getString("idcomentario");
						String fecha=json.getString("fecha");
						String content=json.getString("comment");
						String strStars=json.getString("numstars");
						// numstars arrives as text and is parsed to an int, so "4" becomes 4 stars
						// on the Comentario.
						int numStars = Integer.parseInt(strStars);
						Comentario com=new Comentario(id, fecha, content,numStars);
						comentarios.add(com);
					}
					if(commentListener!=null){
						commentListener.success(comentarios);
					}
				}else{
					if(commentListener!=null){
						commentListener.error(errorcode, result.getString("errortext"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(commentListener!=null){
					// Any missing key in the reply or in an entry is reported with this fixed
					// message, not the parser's own text.
					commentListener.error("-1", "No pudo obtenerse resultados");
				}
			}
		}else{
			if(commentListener!=null){
				commentListener.error("-1", "No pudo obtenerse resultados");
			}
		}
		// Placed after every listener branch, so the indicator is hidden on success and on each
		// error path alike.
		if(progress!=null){
			progress.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progress!=null){
			progress.setVisibility(View.VISIBLE);
		}
	}
	public void setCommentListener(WSRecCommListener listener){
		this.commentListener=listener;
	}
}
