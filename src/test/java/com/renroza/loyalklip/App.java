package com.renroza.loyalklip;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.renroza.database.UserData;
import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;
import com.sun.net.httpserver.HttpServer;

import stubserver.ServerStub;

/** Steps the screen tests share: a fresh server and phone, a user on the phone, the tabs, what the user reads. */
class App {

	static final double ZOCALO_LAT = 19.4326, ZOCALO_LNG = -99.1332;

	static SharedPreferences prefs() {
		return Phone.app().getSharedPreferences(Phone.app().getString(R.string.pref_name), Context.MODE_PRIVATE);
	}

	static String pref(int key) {
		return prefs().getString(Phone.app().getString(key), "");
	}

	/** Keeps a setting (a Boolean, an Integer or a String). */
	static void pref(int key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		if (value instanceof Boolean)
			e.putBoolean(Phone.app().getString(key), (Boolean) value);
		else if (value instanceof Integer)
			e.putInt(Phone.app().getString(key), (Integer) value);
		else
			e.putString(Phone.app().getString(key), (String) value);
		e.commit();
	}

	/**
	 * A fresh start of the app (its static state as a new process has it), the server as its data file has it, no Facebook
	 * session, the phone at the Zócalo in Mexico City.
	 */
	static void fresh() throws IOException {
		fresh(ZOCALO_LAT, ZOCALO_LNG);
	}

	/** A fresh start, the phone at lat, lng. */
	static void fresh(double lat, double lng) throws IOException {
		BeriaUtils.locationControl = null;
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
		Session.setActiveSession(null);
		ServerStub.reset();
		Phone.on(lat, lng);
	}

	/** A phone that has run the app before, as a guest in Mexico (or as the user given). */
	static void installed(String id, String email, String pwd) {
		prefs().edit().putBoolean(Phone.app().getString(R.string.pref_user_firsttime), false)
				.putString(Phone.app().getString(R.string.pref_server_url), ServerStub.BASE)
				.putString(Phone.app().getString(R.string.pref_user_id), id)
				.putString(Phone.app().getString(R.string.pref_user_login), email)
				.putString(Phone.app().getString(R.string.pref_user_password), BeriaUtils.hashPwd(pwd)).commit();
		new UserData(Phone.app()).saveDataDomicilio("", "", "", "", "", "", "", "", "1");
	}

	static Activity start(Class<? extends Activity> screen) {
		return Phone.start(new Intent(Phone.app(), screen));
	}

	/** The screen on top of a tab's stack (null while the tab was never opened). */
	static Activity top(MyTabsActivity tabs, String tab) {
		ActivityGroup group = (ActivityGroup) tabs.getLocalActivityManager().getActivity(tab);
		return group == null ? null : group.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until a screen of that class is on top of the tab. */
	static <T extends Activity> T screen(MyTabsActivity tabs, String tab, Class<T> type) {
		Phone.until(() -> type.isInstance(top(tabs, tab)));
		return type.cast(top(tabs, tab));
	}

	/** The host's record of what the tabs started for a result (the tab host's shadow is the host's own). */
	static ShadowActivity shadow(MyTabsActivity tabs) {
		return Shadow.extract(tabs);
	}

	/** Waits for the dialog on top to show text (a progress dialog may come first). */
	static Dialog dialog(String text) {
		Phone.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && Phone.texts(Phone.root(d)).contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Taps button on the dialog that shows it. */
	static void answer(String button) {
		Phone.tap(Phone.root(dialog(button)), button);
	}

	/** A server of the test's own at the app's server address, answering each path with answer(path). */
	static HttpServer server(Function<String, String> answer) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = answer.apply(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		pref(R.string.pref_server_url, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	/** The server's record of the user with that e-mail (null if none). */
	static JSONObject serverUser(String email) throws IOException, JSONException {
		JSONArray all = new JSONObject(ServerStub.state()).getJSONArray("usuarios");
		for (int i = 0; i < all.length(); i++)
			if (email.equalsIgnoreCase(all.getJSONObject(i).optString("email")))
				return all.getJSONObject(i);
		return null;
	}
}
