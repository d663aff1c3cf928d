package com.renroza.loyalklip;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import android.location.LocationManager;

import com.renroza.database.UserData;
import com.renroza.host.Phone;

import stubserver.ServerStub;

/** The tabs as a signed-in user reaches them (after the splash and the login). */
class Tabs {

	/**
	 * A fresh start of the app (its static state as a new process has it), the server as its data file has it, the phone
	 * at the Zócalo, user 2 signed in with the address the login's sync keeps (no cards yet).
	 */
	static void signedIn() throws IOException {
		App.fresh();
		App.prefs().edit().putString(Phone.app().getString(R.string.pref_server_url), ServerStub.BASE)
				.putString(Phone.app().getString(R.string.pref_user_id), "2")
				.putBoolean(Phone.app().getString(R.string.pref_seg_verif), true).commit();
		new UserData(Phone.app()).saveDataDomicilio("06700", "Ciudad de México", "Cuauhtémoc", "Ciudad de México", "Roma Norte", "Orizaba", "5", "", "1");
	}

	/** No location fix from any provider. */
	static void noFix() {
		LocationManager lm = (LocationManager) Phone.app().getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
	}

	static MyTabsActivity open() {
		return (MyTabsActivity) App.start(MyTabsActivity.class);
	}
}
