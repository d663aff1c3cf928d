/*
 * Saves a card entered by the user both on the server and in the local database, using one
 * background task configured through chained setters. doInBackground encodes the image to Base64
 * and sends the fields through execWS. It then inserts or updates the local row with a flag that
 * records whether the server call succeeded. Finally it reloads the card and passes it to the
 * listener. A progress dialog stays open from onPreExecute to onPostExecute, and server error
 * texts reach onProgressUpdate, which shows them as toasts on the UI thread.
 */
package com.renroza.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.CustomTarjetaListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia a guardar al servidor los datos de una tarjeta agregada por el usuario.
 *
 */
public class WSSaveTarjetaCustom extends AsyncTask<Void, String, TarjetaNueva> {
    /**
     * Used for preferences, database access, toasts and the dialog, so it must be a context that
     * can show a ProgressDialog.
     */
    Context con;
    /**
     * Null means a new card is created; any other value is the id of a local card to update.
     */
    String idTarjeta;
    String nombre;
    String compania;
    String codigo;
    String webusr;
    String webpwd;
    String tel;
    String puntos;
    String inicio;
    String vigencia;
    String notas;
    /**
     * Kept as text: it is parsed to an int for local storage and sent unchanged to the server.
     */
    String idImagen;
    String idUsuario;
    Bitmap img;
    CustomTarjetaListener listener;

    private ProgressDialog progress;

    public WSSaveTarjetaCustom(Context con) {
        this.con = con;
        SharedPreferences settings = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
        idUsuario = settings.getString(con.getString(R.string.pref_user_id), "0");
    }

    public String getUrl() {
        SharedPreferences prefs = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
        String prevUrl = prefs.getString(con.getString(R.string.pref_server_url), "");
        return prevUrl + con.getString(R.string.ws_customs_savecard);
    }

    public String getIdTarjeta() {
        return idTarjeta;
    }

    /**
     * Each setter returns this, so a caller can chain them before execute.
     */
    public WSSaveTarjetaCustom setIdTarjeta(String idTarjeta) {
        this.idTarjeta = idTarjeta;
        return this;
    }

    public String getNombre() {
        return nombre;
    }

    public WSSaveTarjetaCustom setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }

    public String getCompania() {
        return compania;
    }

    public WSSaveTarjetaCustom setCompania(String compania) {
        this.compania = compania;
        return this;
    }

    public String getCodigo() {
        return codigo;
    }

    public WSSaveTarjetaCustom setCodigo(String codigo) {
        this.codigo = codigo;
        return this;
    }

    public String getWebusr() {
        return webusr;
    }

    public WSSaveTarjetaCustom setWebusr(String webusr) {
        this.webusr = webusr;
        return this;
    }

    public String getWebpwd() {
        return webpwd;
    }

    public WSSaveTarjetaCustom setWebpwd(String webpwd) {
        this.webpwd = webpwd;
        return this;
    }

    public String getTel() {
        return tel;
    }

    public WSSaveTarjetaCustom setTel(String tel) {
        this.tel = tel;
        return this;
    }

    public String getPuntos() {
        return puntos;
    }

    public WSSaveTarjetaCustom setPuntos(String puntos) {
        this.puntos = puntos;
        return this;
    }

    public String getInicio() {
        return inicio;
    }

    public WSSaveTarjetaCustom setInicio(String inicio) {
        this.inicio = inicio;
        return this;
    }

    public String getVigencia() {
        return vigencia;
    }

    public WSSaveTarjetaCustom setVigencia(String vigencia) {
        this.vigencia = vigencia;
        return this;
    }

    public String getNotas() {
        return notas;
    }

    public WSSaveTarjetaCustom setNotas(String notas) {
        this.notas = notas;
        return this;
    }

    public String getIdImagen() {
        return idImagen;
    }

    public WSSaveTarjetaCustom setIdImagen(String idImagen) {
        this.idImagen = idImagen;
        return this;
    }

    public Bitmap getImg() {
        return img;
    }

    public WSSaveTarjetaCustom setImg(Bitmap img) {
        this.img = img;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before doInBackground starts and dismissed only in onPostExecute, which also runs
        // when the save fails.
        progress = new ProgressDialog(con);
        progress.setTitle("Guardando datos...");
        progress.setMessage("Espere por favor..");
        progress.setIndeterminate(true);
        progress.setIcon(R.drawable.ic_launcher);
        progress.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Shows only values[0]; execWS publishes one text per failed call.
        Toast.makeText(con, values[0], Toast.LENGTH_LONG).show();
    }

    @Override
    protected TarjetaNueva doInBackground(Void... params) {
        TarjetaNueva tarjeta = null;

        // Se envia al servidor y luego se guarda localmente, marcando si quedo pendiente de envio.
        String datasent = null;
        try {
            String base64 = BeriaUtils.Base64encode(getImg());

            int puntos = 0;
            // An empty puntos stores 0. A non-numeric value throws NumberFormatException, and the
            // catch below turns that into a null card.
            if (!getPuntos().equals("")) {
                puntos = Integer.parseInt(getPuntos());
            }
            int idImagen = 0;
            // Same rule as puntos: an empty idImagen becomes 0.
            if (!getIdImagen().equals("")) {
                idImagen = Integer.parseInt(getIdImagen());
            }

            TarjetaData data = new TarjetaData(con);

            String id;
            boolean sent;
            // A new card takes its id from the current time in milliseconds; for example, a clock
            // value of 1234567 gives the id "1234567".
            if (getIdTarjeta() == null) {
                long tstamp = System.currentTimeMillis();
                id = Long.toString(tstamp);
                // A new card is always sent with isinsert "1". Locally it is stored with flag "0"
                // when the server accepted it and "1" when it did not.
                sent = execWS(id, "1");
                data.saveTarjetaCustom(id, base64, idImagen, getNombre(), getCompania(), getCodigo(),
                        getVigencia(), getInicio(), getWebusr(), getWebpwd(), getTel(), puntos,
                        getNotas(), sent ? "0" : "1");
                tarjeta = data.searchTarjeta(id);
            } else {
                // The stored flag controls how the update is sent. A card still marked "1" is sent
                // again with isinsert "1"; any other flag sends "0".
                datasent = data.searchTarjetaDataSent(getIdTarjeta());

                sent = execWS(getIdTarjeta(), datasent.equals("1") ? "1" : "0");
                // The new flag is "0" if the send succeeded. Otherwise a "1" stays "1" and any
                // other previous flag becomes "2"; for example, a card stored as "0" whose update
                // fails is stored as "2".
                data.updateCustomTar(getIdTarjeta(), base64, idImagen, getNombre(), getCompania(),
                        getCodigo(), getVigencia(), getInicio(), getWebusr(), getWebpwd(), getTel(),
                        puntos, getNotas(), sent ? "0" : datasent.equals("1") ? "1" : "2");
                tarjeta = data.searchTarjeta(getIdTarjeta());
            }
            // The bitmap passed in by the caller is set on the object after it is reloaded from
            // the database.
            tarjeta.setImagen(getImg());
        } catch (Exception e) {
            e.printStackTrace();
            tarjeta = null;
        }
        return tarjeta;
    }

    /**
     * Returns true only when the server replies with errorcode "0". A null response returns false
     * with no message. An unreadable reply or a non-zero code publishes a text for a toast. It
     * runs from doInBackground, which is why publishProgress can be called here.
     */
    public boolean execWS(String tarId, String isinsert) {
        boolean sent = false;
        String[] keys = {"idtarjeta", "idusuario", "idimagen", "titulo", "compania",
                "vencimiento", "inicio", "codigo", "webusr", "webpwd", "telefono", "puntos", "notas",
                "isinsert"};
        // puntos and idImagen are sent as the raw strings, not the parsed ints; keys and vals must
        // stay aligned by index.
        String[] vals = {tarId, idUsuario, getIdImagen(), getNombre(), getCompania(), getVigencia(),
                getInicio(), getCodigo(), getWebusr(), getWebpwd(), getTel(), getPuntos(), getNotas(),
                isinsert};

        WSAsync async = new WSAsync(getUrl(), keys, vals);
        String resp = async.ejecutarWS();
        JSONObject result;
        try {
            if (resp != null) {
                result = new JSONObject(resp);
                String errorcode = result.getString("errorcode");
                if (errorcode.equals("0")) {
                    sent = true;
                } else {
                    publishProgress(result.getString("errortext"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            publishProgress(e.getMessage());
        }
        return sent;
    }

    @Override
    protected void onPostExecute(TarjetaNueva tarjetaNueva) {
        super.onPostExecute(tarjetaNueva);
        // Runs whether or not the save succeeded, so the dialog always closes.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        if (listener != null) {
            // Also called on failure, with null, so the listener must check for it.
            listener.success(tarjetaNueva);
        }
    }

    public void setListener(CustomTarjetaListener listener) {
        this.listener = listener;
    }
}
