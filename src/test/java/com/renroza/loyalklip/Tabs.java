package com.renroza.loyalklip;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;
import com.renroza.database.UserData;
import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;

import stubserver.ServerStub;

/** The tabs as a signed-in user reaches them (after the splash and the login), and what they show. */
class Tabs {

	static final double ZOCALO_LAT = 19.4326, ZOCALO_LNG = -99.1332;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getString(R.string.pref_name), 0);
	}

	/**
	 * A fresh start of the app (its static state as a new process has it), the server as its data file has it, the phone
	 * at the Zócalo, user 2 signed in with the address the login's sync keeps (no cards yet).
	 */
	static void signedIn() throws IOException {
		BeriaUtils.locationControl = null;
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
		Session.setActiveSession(null);
		ServerStub.reset();
		Phone.on(ZOCALO_LAT, ZOCALO_LNG);
		prefs().edit().putString(app().getString(R.string.pref_server_url), ServerStub.BASE)
				.putString(app().getString(R.string.pref_user_id), "2")
				.putBoolean(app().getString(R.string.pref_seg_verif), true).commit();
		new UserData(app()).saveDataDomicilio("06700", "Ciudad de México", "Cuauhtémoc", "Ciudad de México", "Roma Norte", "Orizaba", "5", "", "1");
	}

	/** No location fix from any provider. */
	static void noFix() {
		LocationManager lm = (LocationManager) app().getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
	}

	static MyTabsActivity open() {
		return (MyTabsActivity) Phone.start(new Intent(app(), MyTabsActivity.class));
	}

	/** The screen on top of a tab. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T top(MyTabsActivity tabs, String tab) {
		MainGroupActivity group = (MainGroupActivity) tabs.getLocalActivityManager().getActivity(tab);
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until a screen of that class is on top of the tab. */
	static <T extends Activity> T until(MyTabsActivity tabs, String tab, Class<T> type) {
		Phone.until(() -> type.isInstance(top(tabs, tab)));
		return type.cast(top(tabs, tab));
	}

	static View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static View screen(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	/** Taps an item of a dialog's list (a context menu's, a chooser's). */
	static void choose(Dialog dialog, String item) {
		ListView list = ((AlertDialog) dialog).getListView();
		View row = Phone.find(list, item);
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Phone.until(() -> true);
	}

	/** The host's record of what the tabs started for a result (the tab host's shadow is the host's own). */
	static ShadowActivity shadow(MyTabsActivity tabs) {
		return Shadow.extract(tabs);
	}

	/** Waits for a toast with that text. */
	static void toast(String text) {
		Phone.until(() -> ShadowToast.showedToast(text));
	}
}
