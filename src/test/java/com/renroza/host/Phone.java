package com.renroza.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import stubserver.ServerStub;

/** What a person does with the phone, for the tests and the start: wait, follow screens, read, tap. */
public class Phone {

	/** The app on the phone (its Application, the Context the app's classes take). */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The replacement server on this machine, the outside hosts proxied to it, Wi-Fi on, and the device's location. */
	public static void on(double lat, double lng) {
		ServerStub.ensureRunning();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(ServerStub.PORT));
		// on Wi-Fi the app asks no GPS status (Robolectric refuses the old GpsStatus API)
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			lm.setProviderEnabled(provider, true);
			lm.simulateLocation(fix);
		}
	}

	/** Runs the main looper, letting background work go on, until cond holds. */
	public static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app asks for, without starting it. */
	public static Intent asked() {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next activity the app starts, and starts it as the system would. */
	public static Activity next() {
		return start(asked());
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog on top, once the app has shown one. */
	public static Dialog dialog() {
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** What an activity shows: the root of its views. */
	public static View root(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	/** What a dialog shows: the root of its views. */
	public static View root(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	/** The texts a person sees under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The visible view under root that shows text, to tap. */
	public static View find(View root, String text) {
		View found = search(root, text);
		assertNotNull("no view shows \"" + text + "\" among " + texts(root), found);
		return found;
	}

	private static View search(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = search(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the view that shows text. */
	public static void tap(View root, String text) {
		find(root, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the field id under root. */
	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Taps an item of a dialog's list (a context menu's, a chooser's). */
	public static void choose(Dialog dialog, String item) {
		choose(((AlertDialog) dialog).getListView(), item);
	}

	/** Taps the row of a list that shows item. */
	public static void choose(ListView list, String item) {
		View row = find(list, item);
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		until(() -> true);
	}

	/** Waits until the latest toast says text. */
	public static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until a toast that says text has shown, whatever toasts came after it. */
	public static void toastShown(String text) {
		until(() -> ShadowToast.showedToast(text));
	}

	/** Draws what root shows into a PNG file. */
	public static void png(View root, File file) throws IOException {
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
