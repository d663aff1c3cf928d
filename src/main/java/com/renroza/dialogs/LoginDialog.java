/*
 * Login dialog that checks the email and password locally against saved preferences and falls back
 * to a web-service login when the email differs from the stored one. A first-time user can instead
 * continue as a guest after picking a country. After a successful remote login, loginSuccess asks
 * for confirmation and runs a data sync. Only when that sync succeeds does darAccesso store the
 * user id, the hashed password, the email and the default security settings, and then dismiss.
 * Errors from either web call are shown as long toasts. The success listener must be set before
 * the user can finish, because the local-login and guest paths call it directly.
 */
package com.renroza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.database.UserData;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.loyalklip.MyTabsActivity;
import com.renroza.loyalklip.R;
import com.renroza.objects.PaisInfo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSLogin;
import com.renroza.web.WSSyncDatos;

public class LoginDialog extends Dialog implements View.OnClickListener, WSLoginListener {

	DialogSuccessListener dialogSuccessListener;
	
	/**
	 * An Activity is kept because it is needed for the preferences, for closing the keyboard and
	 * for the country spinner's adapter.
	 */
	Activity context;

	public LoginDialog(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_login_inicio);

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Button btn = (Button) this.findViewById(R.id.btn_login_entrar);
		btn.setOnClickListener(this);
		
		// The guest button is wired only when no user id is stored. Once an account is saved the
		// button is hidden, and INVISIBLE keeps its space in the layout.
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String id = settings.getString(context.getString(R.string.pref_user_id), "");
		if (id.equals("")) {
			((Button) this.findViewById(R.id.btn_login_invitado)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnNotNow(v);
				}
			});
		}
		else {
			this.findViewById(R.id.btn_login_invitado).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void loginSuccess(String idusuario) {
		final EditText login = (EditText) findViewById(R.id.login_text_correo);
		final EditText clave = (EditText) findViewById(R.id.login_text_pwd);
		
		// Closes the keyboard for the email field if it has focus; otherwise the password field is
		// passed.
		BeriaUtils.closeKeyboard(context, login.isFocused() ? login : clave);
		
		Dialogos.makeYesNoAlert(getContext(), "Se va a descargar la informacion de sus membresías. " +
				"¿Desea continuar? Se recomienda una conexión a internet por WiFi.", 
				new DialogOkListener() {
					
					@Override
					public void ok(DialogInterface dialog, int id) {
						// The fields are read again at confirm time, so the stored values are
						// whatever they hold when the user accepts.
						EditText login = (EditText) findViewById(R.id.login_text_correo);
						EditText clave = (EditText) findViewById(R.id.login_text_pwd);
						
						WSSyncDatos sync = new WSSyncDatos(getContext());
						sync.setIdUsuario(idusuario);
						
						final String email = login.getText().toString().trim();
						final String pass = clave.getText().toString().trim();
						
						sync.setGenericListener(new WSGenericListener() {
							@Override
							public void success() {
								// Credentials are saved only after the sync succeeds. After a
								// failed sync the preferences are unchanged, and the next attempt
								// goes to the web service again.
								darAccesso(idusuario, email, pass);
							}
							
							@Override
							public void error(String errorcode, String text) {
								makeToast(text);
							}
						});
						
						sync.execute();
					}
					
					@Override
					public void cancel(DialogInterface dialog, int id) {
					}
				}, "Aceptar", "Cancelar", "Aviso");
	}

	@Override
	public void error(String errorcode, String text) {
		// Receives WSLogin failures; the dialog stays open.
		makeToast(text);
	}

	@Override
	public void onClick(View arg0) {

		EditText login = (EditText) this.findViewById(R.id.login_text_correo);
		String email = login.getText().toString().trim();

		EditText pwd = (EditText) this.findViewById(R.id.login_text_pwd);
		String pass = pwd.getText().toString().trim();

		// validarLogin shows its own toast on failure, so no further handling is needed here.
		boolean valido = validarLogin(email, pass);

		if (valido) {

			//Validar con los datos guardados
			SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);

			String usrlogin = settings.getString(getContext().getString(R.string.pref_user_login), "");
			if (email.equals(usrlogin)) {
				String usrpwd = settings.getString(getContext().getString(R.string.pref_user_password), "");
				// The typed password is checked against the hash that darAccesso wrote with
				// hashPwd.
				if (BeriaUtils.checkPwd(pass, usrpwd)) {

					dismiss();
					dialogSuccessListener.dialogFinished(true);

				}
				else {
					makeToast("Correo electrónico o contraseña incorrecta");
				}
			}
			else {
				// A different or absent stored email triggers a remote login, whose result arrives
				// through loginSuccess or error.
				WSLogin ws = new WSLogin(getContext());
				ws.setEmail(email);
				ws.setPassword(pass);
				ws.setLoginListener(this);
				ws.execute();					
			}
		}
	}
	
	/**
	 * Writes the account and the default security settings in one commit. Facebook, Twitter and
	 * Foursquare sharing start on, the other checks start off, and the distance starts at 5.
	 */
	private void darAccesso(String id, String mail, String pass) {
		
		SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(getContext().getString(R.string.pref_user_id), id);
		editor.putString(getContext().getString(R.string.pref_user_password), BeriaUtils.hashPwd(pass));
		editor.putString(getContext().getString(R.string.pref_user_login), mail);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_entrar), false);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_redimir), false);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_misdatos), false);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_facebook), true);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_twitter), true);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_foursquare), true);
		editor.putBoolean(getContext().getString(R.string.pref_seg_check_eliminar), false);
		editor.putInt(getContext().getString(R.string.pref_seg_seek_distancia), 5);
		// commit writes synchronously, so the preferences are in place before the listener reacts.
		editor.commit();

		Toast.makeText(getContext(), "Bienvenido", Toast.LENGTH_SHORT).show();
		
		// Without a listener the dialog stays open after the welcome toast.
		if (this.dialogSuccessListener != null) {
			dismiss();
			dialogSuccessListener.dialogFinished(true);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown. An empty email with an empty
	 * password toasts only "Escriba su correo electrónico".
	 */
	private boolean validarLogin(String login, String pass) {

		boolean login_ok = false;

		if (login.equals("")) {
			makeToast("Escriba su correo electrónico");
		} else if (pass.equals("")) {
			makeToast("Escriba su contraseña");
		} 
		else if (!BeriaUtils.esCorreo(login)) {
			makeToast("Su correo electrónico no es válido");
		}
		else {
			login_ok = true;
		}

		return login_ok;
	}

	private void makeToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	public void setDialogSuccessListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}
	
	/**
	 * The guest country dialog is kept as a field so its anonymous listeners can reach it.
	 */
	Dialog dialogo;
	
	public void btnNotNow(View v) {
		dialogo = new Dialog(getContext());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialogo.setContentView(R.layout.dialog_login_alert);
		
		// Not cancelable, so the only way out is OK with a country chosen.
		dialogo.setCancelable(false);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Button boton = (Button) dialogo.findViewById(R.id.btn_dialog_ok);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner spin = (Spinner) dialogo.findViewById(R.id.spinPaises);
				// Position 0 is treated as a placeholder rather than a country.
				if (spin.getSelectedItemPosition() == 0) {
					Toast.makeText(v.getContext(), "Debe seleccionar un país", Toast.LENGTH_SHORT).show();
				}
				else {
					PaisInfo info = ((SpinnerPaisAdapter) spin.getAdapter()).getItem(spin.getSelectedItemPosition());
					
					UserData userData = new UserData(v.getContext());
					// Saves the chosen country id with every other address field empty.
					userData.saveDataDomicilio("","","","","","","","", Integer.toString(info.getId()));
					
					dialogo.dismiss();
				}
			}
		});
		
		// Any dismissal of the country dialog also closes this login dialog and reports success.
		dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent myIntent = new Intent(getContext(), MyTabsActivity.class);
				myIntent.putExtra("showversion", false);
				dialogo.dismiss();
				dismiss();
				dialogSuccessListener.dialogFinished(true);
			}
		});
		
		Spinner spin = (Spinner) dialogo.findViewById(R.id.spinPaises);
		// The adapter is set before show so the list is filled when the dialog appears.
		spin.setAdapter(new SpinnerPaisAdapter(context));
		
		dialogo.show();
	}
}
