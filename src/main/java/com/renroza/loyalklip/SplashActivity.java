/*
 * Launch screen that sets up push messaging, pauses, then routes the user. onCreate checks Google
 * Play Services and, if they are present, either registers with GCM in the background or resends
 * the cached registration id. A worker thread waits up to _splashTime ms, then stores the server
 * URL and the entrance count. It then picks one path: the country dialog on the first run, an
 * update prompt when BeriaUtils.validateVersion is true, or the login screen. Dialogs are built
 * through runOnUiThread because the routing is decided on the worker thread.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.database.UserData;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.location.MyLocationControl;
import com.renroza.objects.PaisInfo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPush;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends Activity {

	/** Whether the splash wait is still running */
	protected boolean _active = true;
	/** Duration of wait **/
	protected int _splashTime = 3000;
	Dialog dialogo;

	Context context;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	/**
	 * Current GCM registration id. It stays empty until a cached id passes the version check or
	 * registration succeeds.
	 */
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	SharedPreferences prefs;
	AtomicInteger msgId = new AtomicInteger();

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// These system UI flags exist only from Ice Cream Sandwich on. Low profile dims the status
		// bar, and the navigation bar is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int mUIFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
		}
		context = getApplicationContext();
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			// An empty id means none was stored or the app version changed since it was stored, so
			// a new registration is needed.
			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationToServer(regid);
			}
		}

		Thread splashTread = new Thread() {
			@Override
			public void run() {
				Context con = getApplicationContext();
				int waited = 0;
				try {
					// Sleeps in 100 ms steps so that clearing _active ends the wait early; 3000 ms
					// gives at most 30 steps.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active)
							waited += 100;
					}
					SharedPreferences prefs = con.getSharedPreferences(
							con.getString(R.string.pref_name), MODE_PRIVATE);

					// verificamos entorno desarrollo o produccion
					String servurl;

					// The desarrollo resource equal to "0" selects the production URL; any other
					// value selects the development one.
					if (con.getString(R.string.desarrollo).equals("0")) {
						servurl = con.getString(R.string.prod_url);

					} else {
						servurl = con.getString(R.string.des_url);
					}

					Editor edit = prefs.edit();
					edit.putString(con.getString(R.string.pref_server_url),
							servurl);
				
					// Verificamos numero de aperturas de la aplicacion
					if (!BeriaUtils.getUserId(getApplicationContext()).equals(
							"")) {
						// Entrances are counted only for users with a stored id. The URL and the
						// count are written in a single commit.
						int count = prefs.getInt(
								con.getString(R.string.pref_count_entrance), 0);
						edit.putInt(
								con.getString(R.string.pref_count_entrance),
								count + 1);
					}

					edit.commit();

				} catch (InterruptedException e) {
					// An interrupted wait skips the preference writes, but the routing below still
					// runs.
					e.printStackTrace();
				}
				SharedPreferences settings = getSharedPreferences(
						getString(R.string.pref_name), MODE_PRIVATE);
				boolean verif = settings.getBoolean(
						getString(R.string.pref_user_firsttime), true);
				// pref_user_firsttime defaults to true, so a missing key means the first run. The
				// flag is cleared before the dialog, so the dialog appears only once.
				if (verif) {
					Editor editor = settings.edit();
					editor.putBoolean(
							getString(R.string.pref_user_firsttime), false);
					editor.commit();
					showPaisDialog();
				} else if (BeriaUtils.validateVersion(con)) {
					showMessage("");
				} else {

					// Passes true for showversion to the login screen when no update prompt was
					// shown.
					startLogin(true);
				}
			}
		};
		splashTread.start();
		BeriaUtils.locationControl = new MyLocationControl(getApplicationContext());
	}

	public void startLogin(boolean flag) {
		// Finishing first removes the splash from the back stack.
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("showversion", flag);
		startActivity(intent);
	}

	public void showMessage(String msg) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Accepting opens the store and leaves the splash in place. Declining continues to
				// login with showversion false.
				Dialogos.makeYesNoAlert(SplashActivity.this,
						"Existe una nueva versión de la aplicación.",
						new DialogOkListener() {
							@Override
							public void ok(DialogInterface dialog, int id) {
								BeriaUtils.openStore(SplashActivity.this);
							}

							@Override
							public void cancel(DialogInterface dialog, int id) {
								startLogin(false);
							}
						}, "Decargar", "Cancelar", "Aviso");
			}
		});
	}

	public void showPaisDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				dialogo = new Dialog(SplashActivity.this);
				dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogo.setContentView(R.layout.dialog_login_pais);
				// Not cancelable, so the back key cannot skip the country choice.
				dialogo.setCancelable(false);
				dialogo.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				Button boton = (Button) dialogo
						.findViewById(R.id.btn_dialog_ok);
				boton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Spinner spin = (Spinner) dialogo
								.findViewById(R.id.spinPaises);
						// Position 0 is treated as no country selected.
						if (spin.getSelectedItemPosition() == 0) {
							Toast.makeText(v.getContext(),
									"Debe seleccionar un país",
									Toast.LENGTH_SHORT).show();
						} else {
							PaisInfo info = ((SpinnerPaisAdapter) spin
									.getAdapter()).getItem(spin
									.getSelectedItemPosition());
							UserData userData = new UserData(v.getContext());
							// Only the country id is saved here; the other address fields are
							// written empty.
							userData.saveDataDomicilio("", "", "", "", "", "",
									"", "",
									Integer.toString(info.getId()));
							dialogo.dismiss();
						}
					}
				});

				// Any dismissal continues to the tabs screen.
				dialogo.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(SplashActivity.this,
								MyTabsActivity.class);
						intent.putExtra("showversion", false);
						finish();
						startActivity(intent);
					}
				});
				Spinner spin = (Spinner) dialogo.findViewById(R.id.spinPaises);
				spin.setAdapter(new SpinnerPaisAdapter(dialogo.getContext()));
				dialogo.show();
			}
		});
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Returns true only for SUCCESS. A recoverable error shows the Play Services fix dialog
		// and still returns false, so GCM setup is skipped on this launch.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				System.out.println("This device is not supported.");
				return false;
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// Example: an id stored under versionCode 3 is dropped after an update to 4, which forces
		// a new registration. A missing version reads as Integer.MIN_VALUE, so an id without a
		// stored version is treated as stale.
		if (registrationId.isEmpty()) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * GCM values share the app's main preferences file.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(getString(R.string.pref_name),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode is the integer compared against the stored registration version.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure for the app's own package is rethrown as an unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register does network I/O, so it runs inside the AsyncTask rather than on
					// the main thread.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// The id is sent and stored only after register succeeds. On IOException
					// nothing is stored, so the next launch tries again.
					sendRegistrationIdToBackend();
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		sendRegistrationToServer(regid);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private void sendRegistrationToServer(String regId) {
		// The token is sent only for a user with a stored id and when BeriaUtils.sendPush allows
		// it; otherwise nothing is sent.
		if (!BeriaUtils.getUserId(getApplicationContext()).equals("")
				&& BeriaUtils.sendPush(getApplicationContext())) {
			WSPush ws = new WSPush(getApplicationContext());
			ws.setToken(regId);
			ws.execute();
		}
	}
}
