package com.renroza.loyalklip;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.renroza.database.UserData;
import com.renroza.host.Phone;

import stubserver.ServerStub;

/** Steps the screen tests share: a fresh server and phone, a user on the phone, the tabs, what the user reads. */
class App {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences(context().getString(R.string.pref_name), Context.MODE_PRIVATE);
	}

	static String pref(int key) {
		return prefs().getString(context().getString(key), "");
	}

	/** The server as its data file has it, the phone in Mexico City, no Facebook session. */
	static void fresh() throws IOException {
		Phone.on(19.4326, -99.1332);
		ServerStub.reset();
		Session.setActiveSession(null);
	}

	/** A phone that has run the app before, as a guest in Mexico (or as the user given). */
	static void installed(String id, String email, String pwd) {
		prefs().edit().putBoolean(context().getString(R.string.pref_user_firsttime), false)
				.putString(context().getString(R.string.pref_server_url), ServerStub.BASE)
				.putString(context().getString(R.string.pref_user_id), id)
				.putString(context().getString(R.string.pref_user_login), email)
				.putString(context().getString(R.string.pref_user_password), pwd).commit();
		new UserData(context()).saveDataDomicilio("", "", "", "", "", "", "", "", "1");
	}

	static Activity start(Class<? extends Activity> screen) {
		return Phone.start(new Intent(context(), screen));
	}

	/** The screen on top of a tab's stack. */
	static Activity inTab(MyTabsActivity tabs, String tag) {
		ActivityGroup group = (ActivityGroup) tabs.getLocalActivityManager().getActivity(tag);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static View root(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	static View root(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Waits for the dialog on top to show text (a progress dialog may come first). */
	static Dialog dialog(String text) {
		Phone.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && Phone.texts(root(d)).contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Taps button on the dialog that shows it. */
	static void answer(String button) {
		Phone.tap(root(dialog(button)), button);
	}

	/** Chooses the row that says text in a list dialog (a context menu, a list alert). */
	static void choose(Dialog dialog, String text) {
		ListView list = ((AlertDialog) dialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				Phone.until(() -> true);
				return;
			}
		throw new AssertionError("no row \"" + text + "\" in " + Phone.texts(root(dialog)));
	}

	/** Waits for the toast that says text. */
	static void toast(String text) {
		Phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the app asks for, without starting it. */
	static Intent asked() {
		Intent[] next = new Intent[1];
		Phone.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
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
