/*
 * Synchronises the signed-in user's profile and memberships from the server into local storage,
 * showing progress in a dialog and reporting the outcome to a WSGenericListener. doInBackground
 * runs in a fixed order: it first sends pending transactions through BgTasks, then fetches the
 * profile, decodes its fields with AES and saves them through UserData, then fetches memberships
 * and replaces the stored cards and rewards through TarjetaData. Each stage calls publishProgress,
 * and onProgressUpdate shows that text in the dialog. The result string carries the outcome: ""
 * means success, anything else, null included, becomes an error callback in onPostExecute.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.crypto.AES;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSSyncDatos extends AsyncTask<Void,String,String>{

    Context con;
    ProgressDialog pd;
    /**
     * User id sent as idusuario to both endpoints; read from preferences at construction,
     * defaulting to "0" when none is stored, and replaceable with setIdUsuario before execute().
     */
    String idUsuario;
    WSGenericListener genericListener;

    public WSSyncDatos(Context con) {
        this.con = con;
        SharedPreferences sharedPreferences=con.getSharedPreferences(con.getString(R.string.pref_name),Context.MODE_PRIVATE);
        idUsuario=sharedPreferences.getString(con.getString(R.string.pref_user_id), "0");
    }

    /**
     * Takes a dialog owned by the caller; onPreExecute then skips creating one and this task only
     * updates and dismisses it. This task does not show it, so if it is never shown, the isShowing
     * checks leave it untouched.
     */
    public WSSyncDatos(Context con,ProgressDialog pd) {
        this.con = con;
        this.pd=pd;
        SharedPreferences sharedPreferences=con.getSharedPreferences(con.getString(R.string.pref_name),Context.MODE_PRIVATE);
        idUsuario=sharedPreferences.getString(con.getString(R.string.pref_user_id), "0");
    }

    /**
     * Both URL getters join the saved server base URL with a different endpoint path; with no base
     * URL saved, only the path remains.
     */
    public String getUrlDatos() {
        SharedPreferences sharedPrefs=con.getSharedPreferences(con.getString(R.string.pref_name),Context.MODE_PRIVATE);
        String prevUrl=sharedPrefs.getString(con.getString(R.string.pref_server_url), "");
        return prevUrl+con.getString(R.string.ws_sync_datos);
    }

    public String getUrlMMB() {
        SharedPreferences sharedPrefs=con.getSharedPreferences(con.getString(R.string.pref_name),Context.MODE_PRIVATE);
        String prevUrl=sharedPrefs.getString(con.getString(R.string.pref_server_url), "");
        return prevUrl+con.getString(R.string.ws_sync_mmb);
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Builds and shows its own dialog only when none was passed to the constructor.
        if(pd==null){
            pd=new ProgressDialog(con);
            pd.setMessage("Cargando datos...");
            pd.setTitle("Espere por favor...");
            pd.setIndeterminate(true);
            pd.setIcon(R.drawable.ic_launcher);
            pd.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        publishProgress("Enviando transacciones pendientes...");
        // Runs synchronously on this worker thread, so the downloads below start only after
        // pending transactions have been processed.
        BgTasks.verificarPendientes(con);
        publishProgress("Cargando datos...");
        String[] paramNames=new String[]{"idusuario"};
        String[] paramValues=new String[]{idUsuario};
        WSAsync async=new WSAsync(getUrlDatos(),paramNames,paramValues);
        String result=async.ejecutarWS();
        publishProgress("Guardando datos...");
        // A null response skips the profile stage entirely and moves on to memberships.
        if(result!=null){
            try {
                JSONObject json=new JSONObject(result);
                String errorcode=json.getString("errorcode");
                // A non-zero errorcode also skips saving the profile, without failing the sync.
                if(errorcode.equals("0")){
                    JSONArray datos=json.getJSONArray("datos");
                    // Only the first element of datos is read; an empty array throws
                    // JSONException, which ends the sync with null.
                    JSONObject obj=datos.getJSONObject(0);
                    UserData userData=new UserData(con);
                    // Fields default to "" so that a value the server sends empty is stored as
                    // empty instead of being passed to AES.decode.
                    String amaterno="",apaterno="",calle="",cellphone="",ciudad="",colonia="",cp="",edocivil="",estado="",fecnac="",telcasa="";
                    String hobbies="",mpo="",nivelesc="",nombre="",numext="",numint="",ocupacion="",sexo="",idpais="";
                    try
                    {
                        String ama=obj.getString("amaterno");
                        // Each non-empty field is decoded with AES.decode using the same key;
                        // empty fields keep their "" default.
                        if(!ama.equals(""))amaterno= AES.decode(ama, "AES_KEY_16_BYTES");
                        String apa=obj.getString("apaterno");
                        if(!apa.equals(""))apaterno= AES.decode(apa, "AES_KEY_16_BYTES");
                        String cll=obj.getString("calle");
                        if(!cll.equals(""))calle=AES.decode(cll, "AES_KEY_16_BYTES");
                        String cel=obj.getString("cellphone");
                        if(!cel.equals(""))cellphone=AES.decode(cel, "AES_KEY_16_BYTES");
                        String cdad=obj.getString("ciudad");
                        if(!cdad.equals(""))ciudad=AES.decode(cdad, "AES_KEY_16_BYTES");
                        String col=obj.getString("colonia");
                        if(!col.equals(""))colonia=AES.decode(col, "AES_KEY_16_BYTES");
                        String cpo=obj.getString("cp");
                        if(!cpo.equals(""))cp=AES.decode(cpo, "AES_KEY_16_BYTES");
                        String edo=obj.getString("edocivil");
                        if(!edo.equals(""))edocivil=AES.decode(edo, "AES_KEY_16_BYTES");
                        String est=obj.getString("estado");
                        if(!est.equals(""))estado=AES.decode(est, "AES_KEY_16_BYTES");
                        String fec=obj.getString("fecnac");
                        if(!fec.equals(""))fecnac=AES.decode(fec, "AES_KEY_16_BYTES");
                        String tel=obj.getString("telcasa");
                        if(!tel.equals(""))telcasa=AES.decode(tel, "AES_KEY_16_BYTES");
                        String mis=obj.getString("hobbies");
                        if(!mis.equals(""))hobbies=AES.decode(mis, "AES_KEY_16_BYTES");
                        String mop=obj.getString("mpo");
                        if(!mop.equals(""))mpo=AES.decode(mop, "AES_KEY_16_BYTES");
                        String nc=obj.getString("nivelesc");
                        if(!nc.equals(""))nivelesc=AES.decode(nc, "AES_KEY_16_BYTES");
                        String nom=obj.getString("nombre");
                        if(!nom.equals(""))nombre=AES.decode(nom, "AES_KEY_16_BYTES");
                        String nex=obj.getString("numext");
                        if(!nex.equals(""))numext=AES.decode(nex, "AES_KEY_16_BYTES");
                        String nin=obj.getString("numint");
                        if(!nin.equals(""))numint=AES.decode(nin, "AES_KEY_16_BYTES");
                        String ocu=obj.getString("ocupacion");
                        if(!ocu.equals(""))ocupacion=AES.decode(ocu, "AES_KEY_16_BYTES");
                        String sex=obj.getString("sexo");
                        if(!sex.equals(""))sexo=AES.decode(sex, "AES_KEY_16_BYTES");
                        String spais=obj.getString("idpais");
                        // idpais is the one field with a fallback: when empty it becomes "1".
                        if(!spais.equals(""))idpais=AES.decode(spais,"AES_KEY_16_BYTES");
                        else idpais="1";
                        /*Guardamos info obtenida*/
                        userData.saveDataDomicilio(cp,estado,mpo,ciudad,colonia,calle,numext,numint,idpais);
                        userData.saveDataUser(nombre,apaterno,amaterno,fecnac,sexo,edocivil,cellphone,telcasa);
                        userData.saveDataOcupacion(ocupacion,nivelesc,hobbies);
                    }catch (IOException e) {
                        // Reached when any AES.decode throws IOException: the save calls come
                        // after all decodes, so no profile data is saved, and the sync goes on to
                        // memberships without reporting it.
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // A malformed profile response returns null and skips memberships; onPostExecute
                // then calls error("-1", null) because null is not "".
                e.printStackTrace();
                return null;
            }
        }
        // paramNames and paramValues are reused below, so the membership request also sends only
        // idusuario.
        publishProgress("Cargando membresías...");
        //Cargamos membresías
        async=new WSAsync(getUrlMMB(),paramNames,paramValues);
        result=async.ejecutarWS();
        publishProgress("Guardando membresías...");
        // As with the profile, a null response skips this stage and the task still returns "".
        if(result!=null){
            try {
                JSONObject json=new JSONObject(result);
                String errorcode=json.getString("errorcode");
                if(errorcode.equals("0")){
                    TarjetaData tarData=new TarjetaData(con);
                    // All stored rewards and cards are deleted before inserting, so the server
                    // list replaces local data. A bad entry partway leaves only the entries saved
                    // before it, and the sync reports the error.
                    tarData.deleteRewardsAll();
                    tarData.deleteTarjetasAll();
                    JSONArray membs=json.getJSONArray("membresias");
                    for(int i=0;i<membs.length();i++){
                        JSONObject jm=membs.getJSONObject(i);
                        String tarid=jm.getString("idmembresia");
                        String imgTar=jm.getString("imagen");
                        String titulo=jm.getString("nombre");
                        // tipo_membresia must be an integer string; otherwise the
                        // NumberFormatException is caught below and its message becomes the error
                        // text.
                        int tipoMmb=Integer.parseInt(jm.getString("tipo_membresia"));
                        String nomPuntos=jm.getString("nombre_puntos");
                        int puntos=0;
                        // Empty puntos maps to 0; any other non-integer value fails the whole
                        // stage.
                        if(!jm.getString("puntos").equals(""))puntos=Integer.parseInt(jm.getString("puntos"));
                        String inicio=jm.getString("fecharegistro");
                        String descMmb=jm.getString("desc");
                        String fechamodificaciontar=jm.getString("mmbfechamodif");
                        int restxdia=0;
                        // restriccionxdia is optional on memberships: absent, or anything other
                        // than "true" in any letter case, gives 0; "true" or "TRUE" gives 1.
                        if(jm.has("restriccionxdia")){
                            String r=jm.getString("restriccionxdia").toLowerCase(Locale.getDefault());
                            if(r.equals("true")){
                                restxdia=1;
                            }
                            else{
                                restxdia=0;
                            }
                        }
                        // Defaults to "0" when the membership has no idsucursales key.
                        String idsucursales="0";
                        if(jm.has("idsucursales")){
                            idsucursales=jm.getString("idsucursales");
                        }
                        tarData.saveTarjeta(tipoMmb,tarid,imgTar,titulo,"0","",nomPuntos,puntos,inicio,descMmb,restxdia,idsucursales,fechamodificaciontar);
                        // Each membership must carry a recompensas array, even an empty one; every
                        // reward is stored under this membership's idmembresia.
                        JSONArray recs=jm.getJSONArray("recompensas");
                        for(int j=0;j<recs.length();j++){
                            JSONObject jr=recs.getJSONObject(j);
                            String rewid=jr.getString("idrecompensa");
                            String rewTit=jr.getString("titulo");
                            String desc=jr.getString("desc");
                            int cantactual=jr.getInt("sellos");
                            int cantnecesaria=jr.getInt("cantidad");
                            String fechatermina=jr.getString("fechacaducidad");
                            int tipo_caduca=jr.getInt("tipocaducidad");
                            String tipo=jr.getString("tipo");
                            String imgRew=jr.getString("imagen");
                            String fondo=jr.getString("imagenoff");
                            String sello=jr.getString("imagenon");
                            String sucursales=jr.getString("sucursales");
                            String info=jr.getString("info");
                            // Unlike on memberships, restriccionxdia is required on rewards and is
                            // passed on as a boolean, true only for "true" in any case.
                            String rest=jr.getString("restriccionxdia").toLowerCase(Locale.getDefault());
                            String fechamodificacion=jr.getString("fechamodif");
                            tarData.saveReward(rewid,tarid,rewTit,desc,cantactual,cantnecesaria,fechatermina,tipo_caduca,tipo,imgRew,fondo,sello,sucursales,info,fechamodificacion,rest.equals("true"));
                        }
                    }
                    //Membresías custom
                    membs=json.getJSONArray("membresias_custom");
                    // Custom memberships are saved after the regular ones; idimagen and puntos map
                    // empty to 0, as puntos does above.
                    for(int i=0;i<membs.length();i++){
                        JSONObject custom=membs.getJSONObject(i);
                        String code=custom.getString("codigo");
                        String comp=custom.getString("compania");
                        int idimagen=0;
                        if(!custom.getString("idimagen").equals(""))idimagen=Integer.parseInt(custom.getString("idimagen"));
                        String idtarjeta=custom.getString("idtarjeta");
                        String imagen=custom.getString("imagen");
                        String inicio=custom.getString("inicio");
                        String notas=custom.getString("notas");
                        int puntos=0;
                        if(!custom.getString("puntos").equals(""))puntos=Integer.parseInt(custom.getString("puntos"));
                        String telefono=custom.getString("telefono");
                        String titulo=custom.getString("titulo");
                        String vence=custom.getString("vencimiento");
                        String webusr=custom.getString("webusr");
                        String webpwd=custom.getString("webpwd");
                        tarData.saveTarjetaCustom(idtarjeta,imagen,idimagen,titulo,comp,code,vence,inicio,webusr,webpwd,telefono,puntos,notas,"0");
                    }

                }
            } catch (Exception e) {
                // Any exception in this stage, not only JSONException, returns its message, which
                // onPostExecute passes as the error text.
                e.printStackTrace();
                return e.getMessage();
            }
        }
        // Reaching this point yields "", even if a request returned null or a non-zero
        // errorcode, so the listener gets success().
        return "";
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // values[0] is the single stage message given to publishProgress; the dialog text changes
        // only while it is showing.
        if(pd!=null && pd.isShowing())pd.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Dismisses the dialog whether it was created here or passed in.
        if(pd!=null && pd.isShowing())pd.dismiss();
        if(genericListener!=null){
            // Writing "".equals(s) lets a null result be treated as an error instead of throwing.
            if("".equals(s))genericListener.success();
            else genericListener.error("-1",s);
        }
    }

    public void setGenericListener(WSGenericListener genericListener) {
        this.genericListener = genericListener;
    }
}
