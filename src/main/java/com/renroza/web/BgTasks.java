package com.renroza.web;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renroza.database.TarjetaData;
import com.renroza.loyalklip.R;
import com.renroza.objects.Pendiente;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends to the server what the app keeps pending: the queued credits and redemptions
 * (WSSendTransaction stores them when the server did not confirm them) and the custom cards whose
 * data_sent is not "0" (WSSaveTarjetaCustom). Each one the server accepts (errorcode "0") is
 * cleared; the others stay for the next try. MyTabsActivity runs it on every resume.
 */
public class BgTasks extends AsyncTask<Void, Void, Void> {
	Context con;
	// The resume task and a login or sync can run at once; one at a time keeps a row from being
	// sent twice.
	private static final Object lock = new Object();

	public BgTasks(Context con) {
		this.con = con;
	}

	@Override
	protected Void doInBackground(Void... params) {
		verificarPendientes(con);
		return null;
	}

	/**
	 * Blocks while it sends, so it runs on a background thread. Never throws.
	 */
	public static void verificarPendientes(Context con) {
		synchronized (lock) {
			try {
				TarjetaData data = new TarjetaData(con);
				enviarTransacciones(con, data);
				enviarTarjetas(con, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tipo 0 goes to ws_recompensa_addpoint and tipo 1 to ws_recompensa_redimir, with the
	 * parameters WSSendTransaction sends.
	 */
	private static void enviarTransacciones(Context con, TarjetaData data) {
		ArrayList<Pendiente> pendientes = data.getPendientes();
		for (Pendiente p : pendientes) {
			String ruta = con.getString(p.getTipo() == 0 ? R.string.ws_recompensa_addpoint : R.string.ws_recompensa_redimir);
			String[] params = { "idusuario", "idrecompensa", "cantidad", "idsucursal", "idmembresia", "codigo" };
			String[] vals = { p.getIdUsuario(), p.getIdRecompensa(), Integer.toString(p.getCantidad()),
					p.getIdSucursal(), p.getIdMembresia(), p.getCodigo() };
			if (enviar(getServerUrl(con) + ruta, params, vals)) {
				data.deletePendiente(p.getId());
			}
		}
	}

	/**
	 * Sent as WSSaveTarjetaCustom.execWS sends them; data_sent "1" (never inserted) goes as an
	 * insert. Without a signed-in user they wait.
	 */
	private static void enviarTarjetas(Context con, TarjetaData data) {
		if (!BeriaUtils.hayUserId(con))
			return;
		String idUsuario = BeriaUtils.getUserId(con);
		ArrayList<TarjetaNueva> tarjetas = data.queryTarjetasPendientes();
		for (TarjetaNueva t : tarjetas) {
			String isinsert = "1".equals(t.getDatasent()) ? "1" : "0";
			String[] keys = { "idtarjeta", "idusuario", "idimagen", "titulo", "compania",
					"vencimiento", "inicio", "codigo", "webusr", "webpwd", "telefono", "puntos", "notas",
					"isinsert" };
			String[] vals = { t.getId(), idUsuario, Integer.toString(t.getIdimagen()), t.getNombre(),
					t.getCompania(), t.getVencimiento(), t.getInicio(), t.getCode(), t.getWebusr(),
					t.getWebpwd(), t.getTelefono(), Integer.toString(t.getPuntos()), t.getNotas(),
					isinsert };
			if (enviar(getServerUrl(con) + con.getString(R.string.ws_customs_savecard), keys, vals)) {
				data.updateTarjetaDatasent(t.getId(), "0");
			}
		}
	}

	/**
	 * True only when the server answers errorcode "0".
	 */
	private static boolean enviar(String url, String[] keys, String[] vals) {
		WSAsync async = new WSAsync(url, keys, vals);
		String resp = async.ejecutarWS();
		if (resp != null) {
			try {
				JSONObject result = new JSONObject(resp);
				return result.getString("errorcode").equals("0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static String getServerUrl(Context con) {
		SharedPreferences prefs = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		return prefs.getString(con.getString(R.string.pref_server_url), "");
	}
}
