package com.renroza.loyalklip;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSSyncDatos;

import stubserver.ServerStub;

/** Ana (user 1 of the server's data) on her phone: signed in, her cards synced, in the tabs. */
class Ana {

	/** Aroma Centro, branch 101 of Aroma Club. */
	static final double LAT = 19.4336, LNG = -99.1410;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void pref(int key, Object value) {
		Context c = app();
		android.content.SharedPreferences.Editor e = c.getSharedPreferences(c.getString(R.string.pref_name), 0).edit();
		if (value instanceof Boolean)
			e.putBoolean(c.getString(key), (Boolean) value);
		else
			e.putString(c.getString(key), (String) value);
		e.commit();
	}

	/** Signed in with her data synced from the server as the app syncs it; the tabs open on Inicio. */
	static MyTabsActivity signIn() throws Exception {
		ServerStub.reset();
		Phone.on(LAT, LNG);
		BeriaUtils.locationControl = null;
		pref(R.string.pref_server_url, app().getString(R.string.prod_url));
		pref(R.string.pref_user_id, "1");
		pref(R.string.pref_user_login, "ana@ejemplo.com");
		pref(R.string.pref_seg_verif, true);
		boolean[] done = { false };
		WSSyncDatos sync = new WSSyncDatos(Robolectric.buildActivity(Activity.class).setup().get());
		sync.setGenericListener(new com.renroza.interfaces.WSGenericListener() {
			public void success() {
				done[0] = true;
			}

			public void error(String code, String text) {
				done[0] = true;
			}
		});
		sync.execute();
		Phone.until(() -> done[0]);
		return (MyTabsActivity) Phone.start(new Intent(app(), MyTabsActivity.class));
	}

	/** The child on top of a tab's stack. */
	static Activity top(MyTabsActivity tabs, String tab) {
		return ((MainGroupActivity) tabs.getLocalActivityManager().getActivity(tab)).getLocalActivityManager().getCurrentActivity();
	}

	/** Opens a tab as a tap on it would. */
	static Activity tab(MyTabsActivity tabs, String tab) {
		tabs.getTabHost().setCurrentTabByTag(tab);
		Phone.until(() -> true);
		return top(tabs, tab);
	}

	/** In the stand-in scanner the app opened: types the shop's code, OK; the result goes back to the tabs. */
	static void scan(MyTabsActivity tabs, String code) {
		Activity capture = Phone.next();
		EditText field = (EditText) find(capture.getWindow().getDecorView(), EditText.class);
		field.setText(code);
		Phone.tap(capture.getWindow().getDecorView(), "OK");
		ShadowActivity shadow = shadowOf(capture);
		((ShadowActivity) Shadow.extract(tabs)).receiveResult(capture.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The alert on top once background work is done (not a progress dialog). */
	static AlertDialog alert() {
		Phone.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog) {
		return String.join("|", Phone.texts(dialog.getWindow().getDecorView()));
	}
}
