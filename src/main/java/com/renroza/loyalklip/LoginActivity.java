/*
 * Entry screen that routes by the login state in the app's private preferences. With a saved user
 * id it opens MyTabsActivity directly, or, when the "entrar" security flag is set, first shows
 * LoginDialog and continues from its callback. Either way it passes on the "showversion" extra it
 * was launched with. Without an id it stays open with buttons for registration, login and a
 * password-recovery dialog that validates the email before calling WSPwdRecover. The validation
 * helpers toast the first rule that fails and return false.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renroza.dialogs.LoginDialog;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPwdRecover;

public class LoginActivity extends FragmentActivity {

	SharedPreferences settings;
	LoginDialog dialog;
	Dialog dialogo;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getActionBar only exists from Honeycomb on.
			getActionBar().hide();
		}
		
		settings = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
		
		String user_id = settings.getString(getString(R.string.pref_user_id), "");

		// An empty id, the default, means no user is saved, so the screen stays open with its
		// buttons.
		if (!user_id.equals("")) {
			
			boolean pref_entrar = settings.getBoolean(getString(R.string.pref_seg_check_entrar), false);
			
			if (!pref_entrar) {
				// Entra
				Intent intent = new Intent (this, MyTabsActivity.class);
				intent.putExtra("showversion", getIntent().getBooleanExtra("showversion", false));
				// finish only schedules closing, so starting the next activity afterwards still
				// works, and back does not return here.
				finish();
				startActivity (intent);
			} else {
				dialog = new LoginDialog(this);
				dialog.setDialogSuccessListener(new DialogSuccessListener() {
					@Override
					public void dialogFinished(boolean success) {
						// Continues to the tabs whatever value success has.
						Intent intent = new Intent (LoginActivity.this, MyTabsActivity.class);
						intent.putExtra("showversion", getIntent().getBooleanExtra("showversion", false));
						finish();
						startActivity (intent);
					}
				});
				dialog.show();
			}
		}
	}

	public void btnRegistrarse(View v) {
		// Abrir RegistroActivity
		Intent intent = new Intent(this, RegistroActivity.class);
		intent.putExtra("src", 1);
		finish();
		startActivity(intent);
	}
	
	public void btnLogin(View v) {
		// Abrir LoginNuevoActivity
		Intent intent = new Intent(this, LoginNuevoActivity.class);
		intent.putExtra("src", 1);
		finish();
		startActivity(intent);
	}
	
	public void btnRecPass(View v) {	
		
		// A new dialog is built on each tap; the field keeps the latest one for the callbacks
		// below.
		dialogo = new Dialog (this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialog_login_recover);
		
		Button boton = (Button) dialogo.findViewById (R.id.btn_login_recover);
		boton.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				// Trimmed so surrounding spaces don't fail the email check.
				String login = ((EditText) dialogo.findViewById(R.id.login_text_correo)).getText().toString().trim();
					
				if (validarRecPass(login)) {

					WSPwdRecover ws = new WSPwdRecover (LoginActivity.this);
					ws.setEmail (login);
					ws.setGenericListener (new WSGenericListener() {
						
						@Override
						public void success() {
							// The dialog may already be closed when the request answers.
							if (dialogo.isShowing()) {
								dialogo.dismiss();
							}
							makeToast ("Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de \u00f3 correo no deseado.");
						}
						
						@Override
						public void error (String errorcode, String text) {
							// The dialog stays open on error so the email can be corrected and
							// sent again.
							makeToast (text);
						}
					});
					
					ws.execute();
				}
			}
		});
		
		dialogo.show();
	}

	private boolean validarLogin(String login, String pass) {

		boolean valid = false;

		if (login.equals("")) {
			this.makeToast("Escriba su correo electrónico");
		} 
		else if (pass.equals("")) {
			this.makeToast("Escriba su contraseña");
		} 
		else if (!BeriaUtils.esCorreo(login)) {
			this.makeToast("Su correo electrónico no es válido");
		} 
		else {
			valid = true;
		}

		return valid;
	}

	private boolean validarRegistro (String login, String pass, String pass2) {
		
		boolean valid = false;

		if (login.equals("")) {
			this.makeToast("Escriba su correo electrónico");
		} 
		else if (pass.equals("")) {
			this.makeToast("Escriba su contraseña");
		} 
		else if (!BeriaUtils.esCorreo(login)) {
			this.makeToast("Su correo elect\u00f3nico no es válido");
		} 
		else if (pass.length() < 6) { 
			this.makeToast("La contraseña debe ser 6 caracteres mínimo");
		} 
		else if (!pass.equals(pass2)) {
			this.makeToast("Las contraseñas no concuerdan");
		} 
		else {
			valid = true;
		}

		return valid;
	}
	
	private boolean validarRecPass (String login) {
	
		boolean valid = false;
		
		// Same order as login without the password check: empty first, then format.
		if (login.equals("")) {
			this.makeToast("Escriba su correo electrónico");
		} 
		else if (!BeriaUtils.esCorreo(login)) {
			this.makeToast("Su correo electrónico no es válido");
		} 
		else {
			valid = true;
		}

		return valid;
	}
	
	private void makeToast(String message) {
		// Uses the application context, so the long toast does not depend on this activity.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}
}
