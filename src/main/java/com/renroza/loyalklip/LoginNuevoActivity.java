/*
 * Handles sign-in, guest entry and password recovery on one screen. Typed credentials are checked
 * against the hashed ones in shared preferences when the login matches the stored one; otherwise
 * WSLogin calls back loginSuccess or error. After the user confirms, a data sync runs, and only
 * its success saves the credentials and settings and sends the push token. Guest entry saves just
 * a chosen country id and opens the tabs screen. The returnLogin flag decides whether leaving
 * reopens LoginActivity.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.database.UserData;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.objects.PaisInfo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSLogin;
import com.renroza.web.WSPush;
import com.renroza.web.WSPwdRecover;
import com.renroza.web.WSSyncDatos;

public class LoginNuevoActivity extends FragmentActivity implements WSLoginListener{

	/**
	 * Holds whichever of the guest or recovery dialogs was opened last; their listeners read this
	 * field when clicked, so it must still point at the dialog they were attached to.
	 */
	Dialog dialogo;
	/**
	 * True when the "src" extra is 1 or missing; it controls whether cancelar reopens
	 * LoginActivity.
	 */
	boolean returnLogin;
	RegistroFragment regFragment;
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_nuevo);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && getActionBar()!=null) getActionBar().hide();
		
		// The default of 1 means a caller that sends no "src" extra gets the return-to-login
		// behaviour.
		int source = getIntent().getIntExtra("src", 1);
		returnLogin = source == 1;
		
		regFragment = (RegistroFragment)
				getSupportFragmentManager().findFragmentById(R.id.fragment_facebook_registro);

		// The fragment is passed the same flag, so registration from it follows the same return
		// rule.
		regFragment.setReturnLogin(returnLogin);
		
		// Guest entry is offered only when returning to login and no user id is stored yet.
		if(!returnLogin || BeriaUtils.hayUserId(getApplicationContext())){
			findViewById(R.id.btn_login_invitado).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		cancelar(null);
	}


	/**
	 * Used as the back action and after any successful login. The screen always finishes, and
	 * LoginActivity is started with showversion true only when returnLogin is set.
	 */
	public void cancelar(View v){
		finish();
		if(returnLogin){
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("showversion", true);
			startActivity(i);
		}
	}
	
	public void logIn(View v){
		
		String login = ((EditText)findViewById(R.id.login_text_correo))
				.getText().toString().trim();
		
		String pwd = ((EditText)findViewById(R.id.login_text_pwd))
				.getText().toString().trim();
		
		if(this.validarLogin(login, pwd)){
			
			SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
			
			String dbLogin = settings.getString(getString(R.string.pref_user_login), "");
			
			// Same account as the stored one: check locally, otherwise ask the server
			if(login.equals(dbLogin)){
				String dbPwd = settings.getString(getString(R.string.pref_user_password), "");
				
				// The stored value is the output of BeriaUtils.hashPwd written by darAccesso, so
				// the typed password is compared through checkPwd rather than by plain equality.
				if(BeriaUtils.checkPwd(pwd, dbPwd)){
					
					cancelar(null);
					
				}else{
				
					this.makeToast("Correo electrónico o contraseña incorrecta");
				}
				
			}else{
			
				WSLogin ws = new WSLogin(this);
				ws.setEmail(login);
				ws.setPassword(pwd);
				ws.setLoginListener(this);
				ws.execute();
			}
			
		}
	}

	public void invitado(View v){
		
		dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialog_login_pais);
		// Not cancelable, so the only dismissal shown here comes after a country is saved, and
		// that dismissal opens the tabs screen.
		dialogo.setCancelable(false);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		Button boton = (Button) dialogo.findViewById(R.id.btn_dialog_ok);
		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Spinner spin = (Spinner) dialogo.findViewById(R.id.spinPaises);
				// Position 0 is rejected, so the user must pick a later entry.
				if (spin.getSelectedItemPosition() == 0 ){
					Toast.makeText(v.getContext(), "Debe seleccionar un país", Toast.LENGTH_SHORT).show();
				} else {					
					PaisInfo item = ((SpinnerPaisAdapter) spin.getAdapter()).getItem(spin.getSelectedItemPosition());
					UserData user = new UserData(v.getContext());
					// Every address field is saved empty except the last one, which gets the
					// chosen country id.
					user.saveDataDomicilio("", "", "", "", "", "", "", "", Integer.toString(item.getId()));
					dialogo.dismiss();
				}
			}
		});
		
		dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Finishing before starting MyTabsActivity removes this screen from the back stack,
			// and showversion is false for guests.
			public void onDismiss(DialogInterface dialog) {
				Intent i = new Intent(LoginNuevoActivity.this, MyTabsActivity.class);
				i.putExtra("showversion", false);
				finish();
				startActivity(i);
			}
		});
		
		Spinner spin = (Spinner) dialogo.findViewById(R.id.spinPaises);
		spin.setAdapter(new SpinnerPaisAdapter(this));
		dialogo.show();
	}
	
	public void btnRecPass(View v){
		dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialog_login_recover);
		Button boton = (Button) dialogo.findViewById(R.id.btn_login_recover);
		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String login = ((EditText)dialogo.findViewById(R.id.login_text_correo))
						.getText().toString().trim();
				
				// The fixed "0" password is non-empty, so only the email checks in validarLogin
				// apply here.
				if(LoginNuevoActivity.this.validarLogin(login, "0")){
					
					WSPwdRecover ws = new WSPwdRecover(LoginNuevoActivity.this);
					ws.setEmail(login);
					ws.setGenericListener(new WSGenericListener(){

						@Override
						public void success() {
							// The recovery dialog is cancelable, so it may already be closed when
							// the server answers.
							if(dialogo.isShowing()){
								dialogo.dismiss();
							}
							makeToast("Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de ó correo no deseado.");
						}

						@Override
						public void error(String errorcode, String text) {
							makeToast(text);
						}
					});
					ws.execute();
				}
			}
		});
		
		dialogo.show();
	}
	
	
	/**
	 * Checks run in order and only the first failure is shown. Example: an empty login with an
	 * empty password shows only the email message and returns false.
	 */
	private boolean validarLogin(String login, String pass){
		
		if(login.equals("")){
			this.makeToast("Escriba su correo electrónico");
			
		}else if(pass.equals("")){
			this.makeToast("Escriba su contraseña");
			
		}else if(!BeriaUtils.esCorreo(login)){
			this.makeToast("Su correo electónico no es válido");
			
		}else{
			return true;
		}
		
		return false;
	}
	

	private void sendRegistrationToServer(String idusuario){
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

		String registrationid = settings.getString("registration_id", "");
		
		// Send the stored push registration ID to the server
		if(!registrationid.equals("")){
			WSPush ws = new WSPush(getApplicationContext());
			ws.setToken(registrationid);
			ws.execute();
		}
	}
	
	private void makeToast(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Saves the server user id, the hashed password and the login, then resets the privacy and
	 * sharing flags to fixed defaults with a distance of 5. commit writes synchronously before the
	 * screen closes through cancelar.
	 */
	private void darAccesso(String id, String mail, String pass){
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		
		prefEditor.putString(getString(R.string.pref_user_id), id);
		prefEditor.putString(getString(R.string.pref_user_password), BeriaUtils.hashPwd(pass));
		prefEditor.putString(getString(R.string.pref_user_login), mail);
		
		prefEditor.putBoolean(getString(R.string.pref_seg_check_entrar), false);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_redimir), false);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_misdatos), false);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_facebook), true);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_twitter), true);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_foursquare), true);
		prefEditor.putBoolean(getString(R.string.pref_seg_check_eliminar), false);
		
		prefEditor.putInt(getString(R.string.pref_seg_seek_distancia), 5);
		
		prefEditor.commit();
		Toast.makeText(this, "Bienvenido", Toast.LENGTH_SHORT).show();
		
		cancelar(null);
	};
	

	@Override
	public void loginSuccess(String idusuario) {
		
		final EditText et_mail = ((EditText)findViewById(R.id.login_text_correo));
		EditText et_pwd = ((EditText)findViewById(R.id.login_text_pwd));
		// The keyboard is closed from the email field if it has focus, otherwise from the password
		// field.
		EditText et_focused = et_mail.isFocused() ? et_mail : et_pwd;
		BeriaUtils.closeKeyboard(LoginNuevoActivity.this, et_focused);
		
		
		
		Dialogos.makeYesNoAlert(LoginNuevoActivity.this, "Se va a descargar la información de sus membresías. ¿Desea continuar?" +
				" Se recomienda una conexión a internet por WiFi.", new DialogOkListener() {
					
					@Override
					public void ok(DialogInterface dialog, int id) {
						// The fields are read again when the user accepts, so the saved login and
						// password are the values shown at that moment.
						EditText et_MailLlamado = ((EditText)findViewById(R.id.login_text_correo));
						EditText et_PassLlamado = ((EditText)findViewById(R.id.login_text_pwd));
						
						WSSyncDatos sync = new WSSyncDatos(LoginNuevoActivity.this);
						sync.setIdUsuario(idusuario);
						final String email = et_MailLlamado.getText().toString().trim();
						final String pass = et_PassLlamado.getText().toString().trim();
						
						sync.setGenericListener(new WSGenericListener() {
							
							// Credentials are stored only after the sync succeeds; if it fails,
							// only a toast is shown and the user stays on this screen without
							// being logged in.
							@Override
							public void success() {
								darAccesso(idusuario, email, pass);
								sendRegistrationToServer(idusuario);
							}
							
							@Override
							public void error(String errorcode, String text) {
								makeToast(text);
							}
						});
						sync.execute();
					}
					
					@Override
					public void cancel(DialogInterface dialog, int id) {}
				}, "Aceptar", "Cancelar", "Aviso");
	}

	@Override
	public void error(String errorcode, String text) {
		this.makeToast(text);
	}

}
