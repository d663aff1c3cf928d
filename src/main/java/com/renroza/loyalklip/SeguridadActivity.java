/*
 * Shows security settings stored in the app's private shared preferences: password-protection
 * switches, social-network switches and a distance seek bar. onCreate restores every control from
 * preferences before attaching any listener, so restoring never writes back or asks for a
 * password. The entrar, redimir, misdatos and eliminar toggles go through showPwdDialog when a
 * password is stored and pidePwd is set. The switch is reverted until the password dialog
 * succeeds, and pidePwd is set again in each onResume. The screen also swaps the Facebook login
 * fragment for the connected layout according to the session, and opens a registration dialog when
 * no user id is stored.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renroza.dialogs.PasswordDialog;
import com.renroza.dialogs.RegisterMenuDialog;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.FBStateListener;
import com.facebook.Session;

public class SeguridadActivity extends FragmentActivity {
	TextView labelDistancia;
	SeekBar seek;
	SharedPreferences settings;
	/**
	 * The protected toggle waiting for password confirmation. Its tag holds the R.string id of its
	 * preference key, which is read back when the dialog succeeds.
	 */
	ToggleButton currentToggle;

	ToggleButton togglePassEntrar;
	ToggleButton togglePassRedim;
	ToggleButton toggleMisDatos;
	ToggleButton toggleFace;
	ToggleButton toggleTwt;
	ToggleButton toggleFour;
	ToggleButton toggleEliminar;
	RegisterMenuDialog regDial;
	/**
	 * Caller code from the launching intent's "sender" extra, 0 if absent. The value 5 makes the
	 * activity close as soon as the Facebook state changes.
	 */
	int sender;
	LoginFragment mainFragment;
	PasswordDialog passDialog ;
	/**
	 * When true, changes to protected toggles require the password. It is false by default, set to
	 * true in onResume and cleared after one successful dialog.
	 */
	boolean pidePwd;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActionBar exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(getActionBar()!=null)
			getActionBar().hide();
		}

		setContentView(R.layout.activity_seguridad);

		togglePassEntrar = (ToggleButton) findViewById(R.id.seg_toogle_entrar);
		togglePassRedim = (ToggleButton) findViewById(R.id.seg_toogle_redimir);
		toggleMisDatos = (ToggleButton) findViewById(R.id.seg_toogle_misdatos);
		toggleFace = (ToggleButton) findViewById(R.id.seg_toogle_face);
		toggleTwt = (ToggleButton) findViewById(R.id.seg_toogle_twitt);
		toggleFour = (ToggleButton) findViewById(R.id.seg_toogle_four);
		toggleEliminar = (ToggleButton) findViewById(R.id.seg_toogle_eliminar);
		seek = (SeekBar) findViewById(R.id.seg_seek_distancia);

		settings = getSharedPreferences(getString(R.string.pref_name),
				MODE_PRIVATE);

		labelDistancia = (TextView) findViewById(R.id.seg_lbl_distancia);

		boolean pref_entrar = settings.getBoolean(
				getString(R.string.pref_seg_check_entrar), false);
		boolean pref_redimir = settings.getBoolean(
				getString(R.string.pref_seg_check_redimir), false);
		boolean pref_misdatos = settings.getBoolean(
				getString(R.string.pref_seg_check_misdatos), false);
		boolean pref_facebook = settings.getBoolean(
				getString(R.string.pref_seg_check_facebook), false);
		boolean pref_twitter = settings.getBoolean(
				getString(R.string.pref_seg_check_twitter), false);
		boolean pref_foursquare = settings.getBoolean(
				getString(R.string.pref_seg_check_foursquare), false);
		boolean pref_eliminar = settings.getBoolean(
				getString(R.string.pref_seg_check_eliminar), false);
		// The distance defaults to 5 km when none was saved.
		int pref_distancia = settings.getInt(
				getString(R.string.pref_seg_seek_distancia), 5);
		sender = getIntent().getIntExtra("sender", 0);

		// Checked states are set before any listener is attached, so restoring them saves nothing
		// and prompts for nothing.
		togglePassEntrar.setChecked(pref_entrar);
		togglePassRedim.setChecked(pref_redimir);
		toggleMisDatos.setChecked(pref_misdatos);
		toggleFace.setChecked(pref_facebook);
		toggleTwt.setChecked(pref_twitter);
		toggleFour.setChecked(pref_foursquare);
		toggleEliminar.setChecked(pref_eliminar);
		// Stored km are turned back into a bar position: 5 km gives sqrt(4)*10 = 20, and
		// seekerFunction(20) gives 5 again.
		seek.setProgress(seekerFunctionInverse(pref_distancia));
		labelDistancia.setText(pref_distancia + " Km");

		// Protected toggles are reverted until the password is confirmed
		togglePassEntrar
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Instead of saving, the switch is flipped back to its stored state. The
						// pending toggle and its preference key are recorded so the dialog
						// callback can reapply the change.
						if(pidePwd && hasPwd()){
							showPwdDialog();
							currentToggle = togglePassEntrar;
							currentToggle.toggle();
							currentToggle.setTag(R.string.pref_seg_check_entrar);
						}else{
						savePreference(isChecked,
								R.string.pref_seg_check_entrar);
						}
					}
				});
		togglePassRedim
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(pidePwd && hasPwd()){
							showPwdDialog();
							currentToggle = togglePassRedim;
							currentToggle.toggle();
							currentToggle.setTag(R.string.pref_seg_check_redimir);
						}else{
						savePreference(isChecked,
								R.string.pref_seg_check_redimir);
						}
					}
				});
		toggleMisDatos
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(pidePwd && hasPwd()){
							showPwdDialog();
							currentToggle = toggleMisDatos;
							currentToggle.toggle();
							currentToggle.setTag(R.string.pref_seg_check_misdatos);
						}else{
						savePreference(isChecked,
								R.string.pref_seg_check_misdatos);
						}
					}
				});
		// The social-network switches are never password protected and write their flag
		// immediately.
		toggleFace.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Editor editor = settings.edit();
				editor.putBoolean(getString(R.string.pref_seg_check_facebook),
						isChecked);
				editor.commit();
			}
		});
		toggleTwt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Editor editor = settings.edit();
				editor.putBoolean(getString(R.string.pref_seg_check_twitter),
						isChecked);
				editor.commit();
			}
		});
		toggleFour.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Editor editor = settings.edit();
				editor.putBoolean(getString(R.string.pref_seg_check_foursquare),
						isChecked);
				editor.commit();
			}
		});
		toggleEliminar
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Deleting is guarded the same way as the other protected toggles; without
						// a stored password the change is saved directly.
						if(pidePwd && hasPwd()){
							showPwdDialog();
							currentToggle = toggleEliminar;
							currentToggle.toggle();
							currentToggle.setTag(R.string.pref_seg_check_eliminar);
						}else{
						savePreference(isChecked,
								R.string.pref_seg_check_eliminar);
						}
					}
				});

		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label follows the bar live, but the value is stored only when the drag ends
				// rather than on every step.
				labelDistancia.setText(seekerFunction(progress) + " Km");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Editor editor = settings.edit();
				editor.putInt(getString(R.string.pref_seg_seek_distancia),
						seekerFunction(seekBar.getProgress()));
				editor.commit();
			}
		});
		// The login fragment is looked up in the layout. Its listener switches between the login
		// fragment and the connected Facebook layout.
		mainFragment = (LoginFragment) getSupportFragmentManager()
				.findFragmentById(R.id.seguridad_fragment_login);
		mainFragment.setFbListener(new FBStateListener() {

			@Override
			public void stateChanged(boolean state) {
				if (state) {
					mainFragment.setVisibility(View.GONE);
					findViewById(R.id.seg_ly_facebook).setVisibility(
							View.VISIBLE);
					// The result tells the caller whether Facebook is connected: RESULT_OK when
					// logged in, RESULT_CANCELED otherwise.
					setResult(RESULT_OK);
				} else {
					mainFragment.setVisibility(View.VISIBLE);
					findViewById(R.id.seg_ly_facebook).setVisibility(
							View.GONE);
					setResult(RESULT_CANCELED);
				}
				// A caller that sent 5 gets the screen closed after any Facebook state change.
				if(sender == 5){
					finish();
				}
			}
		});
		// Sets the starting visibility from the active session; a missing or closed session shows
		// the login fragment.
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			mainFragment.setVisibility(View.VISIBLE);
			findViewById(R.id.seg_ly_facebook).setVisibility(View.GONE);
		}else{
			mainFragment.setVisibility(View.GONE);
			findViewById(R.id.seg_ly_facebook).setVisibility(
					View.VISIBLE);
		}
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.pref_name), MODE_PRIVATE);
		String pref_userId = settings.getString(getString(R.string.pref_user_id), "");
		// An empty stored user id opens the registration dialog over this screen.
		if (pref_userId.equals("")) {
			addRegisterContent(); 
		}
	}

	public Context getTabContext() {
		return this;
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Turns the password prompt back on each time the screen returns to the foreground,
		// including right after onCreate.
		pidePwd = true;
	}

	public void back(View v) {
		finish();
	}

	// Maps the seek bar position to a distance in km (quadratic scale)
	public int seekerFunction(int x) {
		// Quadratic scale: position 0 gives 1 km, 10 gives 2 and 50 gives 26. The fraction is
		// truncated, so 15 gives (int)3.25 = 3.
		return (int) (Math.pow(x / 10.0, 2) + 1);
	}

	public int seekerFunctionInverse(int y) {
		// Inverse of seekerFunction, truncated: 26 km gives sqrt(25)*10 = 50. For 0 the square
		// root of -1 is NaN, which the int cast turns into 0.
		return (int) (Math.sqrt(y - 1.0) * 10);
	}

	public void addRegisterContent() {
		// Only one registration dialog is shown at a time. Cancelling it also finishes this
		// activity.
		if (regDial == null || !regDial.isShowing()) {
			regDial = new RegisterMenuDialog(this, getTabContext());
			regDial.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			regDial.show();
		}
	}
	public boolean hasPwd() {
		// A password counts as set when the stored string is non-empty; a missing key reads as an
		// empty string.
		return !settings.getString(getString(R.string.pref_user_password), "").equals("");
	}
	public void savePreference(boolean value, int string_id) {
		Editor editor = settings.edit();
		editor.putBoolean(getString(string_id), value);
		editor.commit();
	}

	public void showPwdDialog() {

		// The showing check keeps repeated taps from stacking password dialogs.
		if (passDialog == null || !passDialog.isShowing()) {

			passDialog = new PasswordDialog(getTabContext());
			passDialog.setDialogSuccesListener(new DialogSuccessListener() {
				
				@Override
				public void dialogFinished(boolean flag) {
					if(flag){
						// pidePwd is cleared first so the toggle below takes the listener's save
						// branch instead of prompting again. Prompts stay off until the next
						// onResume.
						pidePwd = false;
						currentToggle.toggle();
						// The tag set in the listener supplies the preference key. setTag boxed
						// the int into an Integer, which the cast unboxes.
						savePreference(currentToggle.isChecked(),
								(Integer)currentToggle.getTag());
					}else{
						// A wrong password leaves the toggle reverted and nothing saved.
						Toast.makeText(getApplicationContext(),"La contraseña es incorrecta",Toast.LENGTH_LONG) .show();
					}
				}
			});
			passDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			passDialog.show();
		}
	}
}
