/*
 * Runs account sign-up and sign-in inside one dialog by swapping between two layouts, with
 * isRegister recording which one is shown. Both submit buttons route to onClick, which validates
 * the fields and starts either WSUserRegister or WSLogin with this dialog as listener. On success
 * a new user is granted access at once, while an existing user first goes through WSSyncDatos.
 * Either path saves the id, hashed password and email to shared preferences and reports to the
 * success listener. Failures show a toast and report false.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renroza.customs.ImageCheckbox;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSLogin;
import com.renroza.web.WSSyncDatos;
import com.renroza.web.WSUserRegister;

public class RegisterDialog extends Dialog implements View.OnClickListener, WSLoginListener {
	DialogSuccessListener	dialogSuccessListener;
	/**
	 * isRegister says which layout is shown. showLogin decides whether the register layout offers
	 * the switch to sign-in.
	 */
	boolean					isRegister, showLogin;
	Context					con;

	public RegisterDialog(final Context context, final boolean startLogin) {
		super(context);
		con = context;
		showLogin = startLogin;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentRegister sets the content view, because a window feature
		// cannot be requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentRegister();

	}

	public void setContentRegister() {
		setContentView(R.layout.dialog_login_registrar);
		// Each call inflates a fresh layout, so checkbox state and typed text from the previous
		// layout are lost.
		isRegister = true;

		final Button boton = (Button) findViewById(R.id.btn_guardar_register);

		final ImageCheckbox check = (ImageCheckbox) findViewById(R.id.login_check_terminos);
		check.setBitmaps(R.drawable.ic_check_on, R.drawable.ic_check_off);
		// The terms box starts unchecked, and validarRegistro refuses to continue until it is on.
		check.setState(false);

		findViewById(R.id.login_text_terminos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final PrivacidadDialog dialogo = new PrivacidadDialog(con);
				dialogo.show();
			}
		});

		boton.setOnClickListener(this);
		if (showLogin) {
			findViewById(R.id.btn_guardar_yatengo).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Switches to the sign-in layout, whose cancel button calls setContentRegister
					// to come back.
					setConentLogin();
				}
			});
		} else
			findViewById(R.id.btn_guardar_yatengo).setVisibility(View.GONE);
	}

	public void setConentLogin() {
		isRegister = false;
		setContentView(R.layout.dialog_login_entrar);
		findViewById(R.id.btn_login_entrar).setOnClickListener(this);
		findViewById(R.id.btn_login_cancelar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				setContentRegister();

			}
		});

	}

	@Override
	public void onClick(final View v) {
		// Reads the fields by id from whichever layout is current, since the same handler serves
		// both the register and sign-in buttons.
		final String login = ((EditText) findViewById(R.id.login_text_correo)).getText().toString().trim();
		final String pwd = ((EditText) findViewById(R.id.login_text_pwd)).getText().toString().trim();
		final String login2 = ((EditText) findViewById(R.id.login_text_correoconf)).getText().toString().trim();
		String pwd2;
		// pwd2 is null when the current layout has no second password field, and validarRegistro
		// then skips the password-match check.
		if (findViewById(R.id.login_text_pwd2) != null)
			pwd2 = ((EditText) findViewById(R.id.login_text_pwd2)).getText().toString().trim();
		else
			pwd2 = null;

		if (validarRegistro(login, pwd, pwd2, login2)) {
			if (isRegister) {
				final WSUserRegister ws = new WSUserRegister(getContext());
				ws.setEmail(login);
				ws.setPassword(pwd);
				ws.setLoginListener(this);
				ws.execute();

			} else {
				final WSLogin ws = new WSLogin(getContext());
				ws.setEmail(login);
				ws.setPassword(pwd);
				ws.setLoginListener(this);
				ws.execute();

			}
		}

	}

	@Override
	public void loginSuccess(final String idusuario) {
		final EditText login = (EditText) findViewById(R.id.login_text_correo);
		final EditText pwd = (EditText) findViewById(R.id.login_text_pwd);
		// The field references were taken above, and isShowing guards against dismissing twice.
		if (isShowing()) dismiss();
		if (isRegister)
			darAccesso(idusuario, login.getText().toString().trim(), pwd.getText().toString().trim());
		else {
			// Existing user: sync the account data before granting access
			final WSSyncDatos sync = new WSSyncDatos(getContext());
			sync.setIdUsuario(idusuario);
			// The email and password are captured into finals now because the sync callback runs
			// later.
			final String email = login.getText().toString().trim();
			final String pass = pwd.getText().toString().trim();
			sync.setGenericListener(new WSGenericListener() {

				@Override
				public void success() {
					darAccesso(idusuario, email, pass);
				}

				@Override
				public void error(final String errorcode, final String text) {
					makeToast(text);
					if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(false);
				}
			});
			sync.execute();
		}
	}

	private void darAccesso(final String id, final String mail, final String pass) {
		final SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(getContext().getString(R.string.pref_user_id), id);
		// Only the hashed form of the password is written. The id is stored as the service
		// returned it and the email as typed.
		editor.putString(getContext().getString(R.string.pref_user_password), BeriaUtils.hashPwd(pass));
		editor.putString(getContext().getString(R.string.pref_user_login), mail);
		// commit writes synchronously, so the preferences are saved before the listener is told
		// about success.
		editor.commit();
		Toast.makeText(getContext(), "Bienvenido", Toast.LENGTH_SHORT).show();
		if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(true);
	}

	@Override
	public void error(final String errorcode, final String text) {
		makeToast(text);
		if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(false);
	}

	/**
	 * Checks run in a fixed order and only the first failure is toasted: empty email, empty
	 * password, email format, email confirmation, length under 6, password confirmation, then the
	 * terms box. For example, the password "abc12" with everything else valid fails at the length
	 * rule, even if pass2 differs.
	 */
	private boolean validarRegistro(final String login, final String pass, final String pass2, final String login2) {
		boolean isVal = false;
		if (login.equals(""))
			makeToast("Escriba su correo electr\u00f3nico");
		else if (pass.equals(""))
			makeToast("Escriba su contrase\u00f1a");
		else if (!BeriaUtils.esCorreo(login))
			makeToast("Su correo electr\u00f3nico no es v\u00e1lido");
		else if (!login.equals(login2))
			makeToast("Los correos electr\u00f3nicos no concuerdan");
		else if (pass.length() < 6)
			makeToast("La contrase\u00f1a debe ser 6 caracteres m\u00ednimo");
		else if (pass2 != null && !pass.equals(pass2))
			makeToast("Las contrase\u00f1as no concuerdan");
		else {
			final ImageCheckbox check = (ImageCheckbox) findViewById(R.id.login_check_terminos);
			// If the checkbox is missing (null), this rule is skipped, so the terms box is
			// required only in a layout that has it.
			if (check != null && !check.isOn())
				makeToast("Debe aceptar los T\u00e9rminos y Pol\u00f3ticas de Privacidad");
			else
				isVal = true;
		}
		return isVal;

	}

	public void verTerminos(final View v) {

	}

	private void makeToast(final String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	public void setDialogSuccesListener(final DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}
}
