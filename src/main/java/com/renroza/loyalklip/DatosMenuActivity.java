/*
 * Account menu screen that runs inside a MainGroupActivity, which itself sits inside
 * MyTabsActivity two parent levels up. On create and resume it reads saved preferences to label
 * the password button and show verification state, and it asks WSVerifyUser when the account isn't
 * yet verified. Its button handlers log out, sync data, change the password or open other screens.
 * Most screens open through the group's startChildActivity so they stay inside the tab; the
 * security screen is started from the tabs activity instead. hayPwd records whether a password is
 * stored and tells the password dialog which mode to use.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.database.TarjetaData;
import com.renroza.dialogs.ChangePasswordDialog;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.web.WSSyncDatos;
import com.renroza.web.WSVerifyUser;
import com.facebook.Session;

public class DatosMenuActivity extends Activity {
	
	/**
	 * True when a non-empty password is stored; set in onCreate and again after the password
	 * dialog succeeds.
	 */
	public boolean hayPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datos_menu);
		
		SharedPreferences settings = getSharedPreferences(this.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String pwd = settings.getString(this.getString(R.string.pref_user_password), "");
		// With no stored password the button reads "Generar Contraseña"; otherwise onCreate leaves
		// the layout's text.
		if(pwd.equals("")){
			hayPwd = false;
			Button btn = (Button)findViewById(R.id.datosmenu_btn_password);
			btn.setText("Generar Contraseña");
		}else{
			hayPwd = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences settings = getSharedPreferences(this.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String user_id = settings.getString(this.getString(R.string.pref_user_id), "0");
		
		// Only an id of "0", or no stored id, skips this block; any other value goes on, including
		// the empty string written on logout.
		if(!user_id.equals("0")){
			
			boolean verif = settings.getBoolean(this.getString(R.string.pref_seg_verif), false);
			
			ImageButton image = (ImageButton)findViewById(R.id.datos_img_verified);
			TextView text = (TextView)findViewById(R.id.datos_lbl_verified);
			
			if(verif){
				image.setImageResource(R.drawable.ic_verified_yes);
				text.setText("Cuenta verificada");
			}else{
				image.setImageResource(R.drawable.ic_verified_not);
				text.setText("Cuenta no verificada");
				
				WSVerifyUser ws = new WSVerifyUser(getApplicationContext());
				// On success only the views change to verified; the stored flag isn't written
				// here, and errors are ignored.
				ws.setSuccessListener(new WSGenericListener() {
					
					@Override
					public void success() {
						ImageButton image = (ImageButton)findViewById(R.id.datos_img_verified);
						TextView text = (TextView)findViewById(R.id.datos_lbl_verified);
						
						image.setImageResource(R.drawable.ic_verified_yes);
						text.setText("Cuenta verificada");
					}
					
					@Override
					public void error(String errorcode, String text) {
						
					}
				});
				ws.execute();
			}
		}
	}

	public void back(View v){
		finish();
	}
	
	public void salir(View v){
		// The confirmation dialog is shown on the tabs activity, two levels up.
		Dialogos.makeYesNoAlert(this.getParent().getParent(), "¿Desea cerrar sesión?", new DialogOkListener() {
			
			@Override
			public void ok(DialogInterface dialog, int id) {
				// If no session is active, one is opened from any cached token without showing
				// login UI, so its token can be cleared as well.
				Session session = Session.getActiveSession();
				if(session!=null){
					session.closeAndClearTokenInformation();
				}else{
					session = Session.openActiveSession(DatosMenuActivity.this.getParent().getParent(), false, null);
					if(session!=null){
						session.closeAndClearTokenInformation();
					}
				}
				Session.setActiveSession(null);
				
				//Borrar pref. usuario
				SharedPreferences settings = getSharedPreferences(DatosMenuActivity.this.getString(R.string.pref_name), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Writes the logged-out state: entry check on, user fields emptied, push flag on,
				// entrance counter back to 0, mail not verified.
				editor.putBoolean(DatosMenuActivity.this.getString(R.string.pref_seg_check_entrar), true);
				editor.putString(DatosMenuActivity.this.getString(R.string.pref_user_id), "");
				editor.putString(DatosMenuActivity.this.getString(R.string.pref_user_password), "");
				editor.putString(DatosMenuActivity.this.getString(R.string.pref_user_login), "");
				editor.putBoolean(DatosMenuActivity.this.getString(R.string.pref_push_flag), true);
				editor.putInt(DatosMenuActivity.this.getString(R.string.pref_count_entrance), 0);
				editor.putBoolean(DatosMenuActivity.this.getString(R.string.pref_seg_verif), false);
				// commit() writes synchronously, so the cleared state is saved before the tab host
				// closes.
				editor.commit();
				
				// Finishing the tabs activity closes the whole tabbed screen before the login
				// screen starts with showversion false.
				DatosMenuActivity.this.getParent().getParent().finish();
				
				Intent intent = new Intent(DatosMenuActivity.this,LoginActivity.class);
				intent.putExtra("showversion", false);
				startActivity(intent);
			}
			
			@Override
			public void cancel(DialogInterface dialog, int id) {}
		});
	}
	
	public void showMisDatos(View v){
		MainGroupActivity act = (MainGroupActivity)getParent();
		Intent intent = new Intent(this,OpcionesActivity.class);
		act.startChildActivity("OpcionesActivity", intent);
	}
	
	public void showPreferencias(View v){
		Intent intent = new Intent(this,SeguridadActivity.class);
		// Started from the tabs activity rather than the group, so this screen is not pushed onto
		// the group's child stack.
		MyTabsActivity mytabs = (MyTabsActivity)this.getParent().getParent();
		mytabs.startActivity(intent);
	}
	
	public void showHistorial(View v){
		MainGroupActivity act = (MainGroupActivity)getParent();
		Intent intent = new Intent(this,HistorialActivity.class);
		act.startChildActivity("HistorialActivity", intent);
	}
	
	public void showAbout(View v){
		MainGroupActivity act = (MainGroupActivity)getParent();
		Intent intent = new Intent(this,AcercaDeActivity.class);
		act.startChildActivity("AcercaDeActivity", intent);
	}
	
	
	public void syncData(View v){
		// Uses the overload with custom button labels and title; only "Aceptar" starts the sync.
		Dialogos.makeYesNoAlert(getParent().getParent(), "Se sincronizarán sus datos con su cuenta de LoyalKlip. ¿Desea continuar?", new DialogOkListener() {
			
			@Override
			public void ok(DialogInterface dialog, int id) {
				startSync();
			}
			
			@Override
			public void cancel(DialogInterface dialog, int id) {}
		},"Aceptar","Cancelar","Aviso");
	}
	
	public void startSync(){
		
		TarjetaData data = new TarjetaData(this);
		// Favourite ids are read before the request and kept final so the success callback can
		// mark the same ids again with updateFavsXIds(favIds, true).
		final String favIds = data.queryFavTarjetasIds();
		
		// The web task gets the tabs activity, two levels up, as its context.
		WSSyncDatos task = new WSSyncDatos(this.getParent().getParent());
		task.setGenericListener(new WSGenericListener() {
			
			@Override
			public void success() {
				
				TarjetaData data = new TarjetaData(DatosMenuActivity.this);
				data.updateFavsXIds(favIds,true);
				
				Toast.makeText(getApplicationContext(), "Sincronización competada", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void error(String errorcode, String text) {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
		task.execute();
	}
	
	public void cambiaPassword(View v){
		// hayPwd tells the dialog whether a password already exists; it is built on the static tab
		// context.
		ChangePasswordDialog dialogo = new ChangePasswordDialog(MyTabsActivity.tabContext,hayPwd);
		dialogo.setDialogSuccesListener(new DialogSuccessListener() {
			
			@Override
			public void dialogFinished(boolean done) {
				// On success the stored password is read again, so hayPwd and the button text
				// follow whatever the dialog saved; a false result changes nothing.
				if(done){
					SharedPreferences settings = getSharedPreferences(DatosMenuActivity.this.getString(R.string.pref_name), Context.MODE_PRIVATE);
					String pwd = settings.getString(DatosMenuActivity.this.getString(R.string.pref_user_password), "");
					if(pwd.equals("")){
						hayPwd = false;
						Button btn = (Button)DatosMenuActivity.this.findViewById(R.id.datosmenu_btn_password);
						btn.setText("Generar Contraseña");
					}else{
						hayPwd = true;
						Button btn = (Button)DatosMenuActivity.this.findViewById(R.id.datosmenu_btn_password);
						btn.setText("Cambiar Contraseña");
					}
				}
			}
		});
		dialogo.show();
	}
	
	/**
	 * Returns the context of the tab host owned by the tabs activity two levels up.
	 */
	public Context getTabContext(){
		MyTabsActivity mytabs = (MyTabsActivity)getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	
}
