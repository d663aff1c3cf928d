/*
 * Registers a new user. The form collects the e-mail twice, the password twice, a phone and a
 * country, and after validation sends them through WSUserRegister, whose callbacks reach
 * loginSuccess or error. On success it stores the user id, hashed password and login in private
 * SharedPreferences, sends any saved push token with WSPush, writes default settings and closes.
 * The "src" extra controls where the user goes next: with src 1, the default, cancelling opens
 * LoginActivity and success opens MyTabsActivity; otherwise the activity just finishes.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.ImageCheckbox;
import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.dialogs.PrivacidadDialog;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.objects.PaisInfo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPush;
import com.renroza.web.WSUserRegister;

public class RegistroActivity extends FragmentActivity implements WSLoginListener{
    private static final String TAG = "MainFragment";
    RegistroFragment mainFragment;
    Spinner spinPais;
    
    /**
     * True when "src" is 1; decides whether closing starts LoginActivity or MyTabsActivity.
     */
    boolean returnLogin;
    
    

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_registro);
	    
	    // getActionBar exists only from API 11 and can return null, so both checks guard the hide
	    // call.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
	        getActionBar().hide();
	    }
	    
	    // A missing "src" defaults to 1, so returnLogin is then true.
	    returnLogin = getIntent().getIntExtra("src", 1) == 1;

	    // The fragment comes from the layout and is told the same returnLogin choice.
	    mainFragment = (RegistroFragment) this.getSupportFragmentManager().findFragmentById(R.id.registro_fragment_login);
	    mainFragment.setReturnLogin(returnLogin);
	    
	    ImageCheckbox check = (ImageCheckbox) findViewById(R.id.registro_check_terminos);
	    check.setBitmaps(R.drawable.ic_check_on, R.drawable.ic_check_off);
	    // The terms box starts off, and validarRegistro rejects the form until it is checked.
	    check.setState(false);
	    
	    View termLink = findViewById(R.id.registro_text_terminos);
	    termLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PrivacidadDialog dialogo = new PrivacidadDialog(v.getContext());
				dialogo.show();
			}
		});
	    
	    spinPais = (Spinner) findViewById(R.id.spinPaises);
	    spinPais.setAdapter(new SpinnerPaisAdapter(this));
	    
	    
	}
	
	public void registrarse(View v) {
		String login = ((EditText) findViewById(R.id.registro_txt_mail)).getText().toString().trim();
		String pwd = ((EditText) findViewById(R.id.registro_txt_password)).getText().toString().trim();
		String login2 = ((EditText) findViewById(R.id.registro_txt_mail2)).getText().toString().trim();
		String pwd2 = ((EditText) findViewById(R.id.registro_txt_password2)).getText().toString().trim();
		String tel = ((EditText) findViewById(R.id.registro_txt_phone)).getText().toString().trim();
		
		
		// Nothing is sent on invalid input; validarRegistro has already shown a toast for the
		// first failing rule.
		if(validarRegistro(login, pwd, pwd2, login2)) {
			// The country comes from the spinner position; position 0 was already rejected by
			// validation.
			PaisInfo info = ((SpinnerPaisAdapter) spinPais.getAdapter()).getItem(spinPais.getSelectedItemPosition());
			
			WSUserRegister ws = new WSUserRegister(this);
		
			ws.setEmail(login);
			ws.setPassword(pwd);
			ws.setTelefono(tel);
			// The numeric id is turned into a string by concatenating it with an empty string.
			ws.setIdpais("" + info.getId());
			ws.setNombrePais(info.getNombre());
			
			ws.setLoginListener(this);
			ws.execute();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like the cancel button, including the return to login.
		cancelar(null);
	}
	
	public void cancelar(View v) {
		finish();
		
		if(returnLogin) {
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("showversion", true);
			startActivity(i);
		}
		
		
	}
	
	private boolean validarRegistro(String login, String pass, String pass2, String login2) {
		boolean valid = false;
		if(login.equals("")) {
			makeToast("Escriba su correo electrónico");
		} else if(!BeriaUtils.esCorreo(login)) {
			makeToast("Su correo electrónico no es válido");
		} else if(pass.equals("")) {
			makeToast("Escriba su contraseña");
		} else if(!login.equals(login2)) {
			makeToast("Los correos electrónicos no concuerdan");
		} else if(pass.length() < 6) {
			makeToast("La contraseña debe ser 6 caracteres mínimo");
		} else if (pass2 != null && !pass.equals(pass2)) {
			makeToast("Las contraseñas no concuerdan");
		} else if (spinPais.getSelectedItemPosition() == 0) {
			makeToast("Seleccione su país");
		} else {
			ImageCheckbox check = (ImageCheckbox) findViewById(R.id.registro_check_terminos);
			if(!check.isOn()) {
				makeToast("Debe aceptar los Términos y Polóticas de Privacidad");
			} else {
				valid = true;
			}
		}
		
		return valid;
	}
	
	private void makeToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void loginSuccess(String idusuario) {
		// Credentials are read again from the form; the trimmed password is stored only as
		// BeriaUtils.hashPwd output.
		EditText _login = (EditText) findViewById(R.id.registro_txt_mail);
		EditText _pwd = (EditText) findViewById(R.id.registro_txt_password);
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = settings.edit();
	
		edit.putString(getApplicationContext().getString(R.string.pref_user_id),
				idusuario);
		edit.putString(getApplicationContext().getString(
				R.string.pref_user_password), BeriaUtils.hashPwd(_pwd.getText().toString().trim()));
		edit.putString(getApplicationContext().getString(
				R.string.pref_user_login), _login.getText().toString());
		// commit writes synchronously, so the values are saved before access is granted.
		edit.commit();
		
		sendRegistrationToServer(idusuario);
		// The push token is sent before darAcceso finishes the activity.
		darAcceso();
	}
	
	public void darAcceso() {
		// Overwrites any existing settings with fixed defaults: security checks off, the three
		// social flags on, distance 5.
		SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		
		//defaults
		editor.putBoolean(getString(R.string.pref_seg_check_entrar), false);
		editor.putBoolean(getString(R.string.pref_seg_check_redimir), false);
		editor.putBoolean(getString(R.string.pref_seg_check_misdatos), false);
		editor.putBoolean(getString(R.string.pref_seg_check_facebook), true);
		editor.putBoolean(getString(R.string.pref_seg_check_twitter), true);
		editor.putBoolean(getString(R.string.pref_seg_check_foursquare), true);
		editor.putBoolean(getString(R.string.pref_seg_check_eliminar), false);
		editor.putInt(getString(R.string.pref_seg_seek_distancia), 5);
		
		editor.commit();
		
    	Toast.makeText(getApplicationContext(), "Bienvenido", Toast.LENGTH_SHORT).show();
    	
		finish();
		
		// When returnLogin is false, finishing simply returns to whatever launched this screen.
		if(returnLogin) {
			Intent i = new Intent(this, MyTabsActivity.class);
			i.putExtra("showversion", true);
			startActivity(i);
		}
	}

	@Override
	public void error(String errorcode, String text) {
		makeToast(text);
		
	}
	
	private void sendRegistrationToServer(String id) {
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		// "registration_id" holds the push token; an empty value means none is stored, so no
		// request is sent.
		String token = settings.getString("registration_id", "");
				
				
		if(!token.equals(""))
		{
			WSPush ws = new WSPush(getApplicationContext());
			ws.setToken(token);
			ws.execute();
			
		} 	        

	}
	
	
}
