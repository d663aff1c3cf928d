/*
 * Lets the user set or change the app password, which is stored locally as a hash in shared
 * preferences. When hayPwd is true, the old password is checked against the stored hash and the
 * new one is sent through WSPwdChange before it is saved. When hayPwd is false, the old-password
 * field is hidden and the new hash is saved at once. Success and failure are reported to an
 * optional DialogSuccessListener.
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

import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPwdChange;

/**
 * Dialog para cambiar contraseña.
 */
public class ChangePasswordDialog extends Dialog implements android.view.View.OnClickListener,WSGenericListener {

	/**
	 * True when a password already exists; it chooses between the server path and the local-only
	 * path.
	 */
	boolean hayPwd = false;
	
	/**
	 * Listener que se dispara cuando el dialog terminó su ejercución
	 */
	DialogSuccessListener dialogSuccessListener;
	
	public ChangePasswordDialog(Context context,boolean hayPwd) {
		super(context);
		// The layout is inflated in the constructor, so the views exist before onCreate. The
		// window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preferences_passwordchange);
		this.hayPwd = hayPwd;
		Button boton = (Button) findViewById(R.id.prefs_btn_aceptar);
		boton.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		if ( !hayPwd ) {
			// Si no hay contraseña entonces no se despliega el
			// edit text correspondiente
			View edit = findViewById(R.id.prefs_edit_pwd);
			// INVISIBLE keeps the field's space in the layout. Its text is not used on this path,
			// because onClick passes an empty old password instead.
			edit.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		EditText editOld = (EditText) findViewById(R.id.prefs_edit_pwd);
		String oldPwd = editOld.getText().toString().trim();
		
		EditText editNew = (EditText) findViewById(R.id.prefs_edit_pwdnew);
		String pwd = editNew.getText().toString().trim();
		
		EditText editNew2 = (EditText) findViewById(R.id.prefs_edit_pwd2);
		String pwd2 = editNew2.getText().toString().trim();
		
		// Without an existing password the web service is skipped, and success() stores the hash
		// directly.
		if ( !hayPwd ) {
			if ( validarRegistro("",pwd,pwd2) ) {
				success();
			}
		} else {
			if ( validarRegistro(oldPwd,pwd,pwd2) ) {
				WSPwdChange ws = new WSPwdChange(getContext());
				ws.setPassword(pwd);
				// WSPwdChange reports back through this dialog's success or error.
				ws.setGenericListener(this);
				ws.execute();
			}
		}
	}
	
	@Override
	public void success() {
		// Re-reads the new password from its field rather than receiving it as an argument, so the
		// field must still hold the validated value.
		EditText editNew = (EditText) findViewById(R.id.prefs_edit_pwdnew);
		String pwd = editNew.getText().toString().trim();
		
		SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		
		// Only the hash from BeriaUtils.hashPwd is stored, and it replaces any previous value
		// under the same key.
		editor.putString(getContext().getString(R.string.pref_user_password), BeriaUtils.hashPwd(pwd));
		editor.commit();
		
		makeToast("La contraseña ha sido modificada");
		if ( isShowing() ) {
			dismiss();
		}
		if ( dialogSuccessListener != null ) dialogSuccessListener.dialogFinished(true);
		
	}

	@Override
	public void error(String errorcode,String text) {
		makeToast(text);
		// On failure the dialog stays open so the user can retry.
		if ( dialogSuccessListener != null ) dialogSuccessListener.dialogFinished(false);
	}
	
	/**
	 * Rules run in order and toast only the first failure: the old password must match the stored
	 * hash, and the new password must be non-empty, at least 6 characters after trimming, and
	 * equal to the confirmation. Example: "abc12" typed in both fields fails on length.
	 */
	private boolean validarRegistro(String oldPass,String pass,String pass2) {
		boolean retval = false;
		
		SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
    	String settPwd = settings.getString(getContext().getString(R.string.pref_user_password), "");
		
    	if ( !BeriaUtils.checkPwd(oldPass, settPwd) ) {
    		makeToast("Su contraseña es incorrecta");
    	} else {
    		if ( pass.equals("") ) {
            	makeToast("Escriba la nueva contraseña");
            } else {
            	if ( pass.length() < 6 ) {
            		makeToast("La contraseña debe ser 6 caracteres mínimo");
            	} else {
            		if ( !pass.equals(pass2) ) {
            			makeToast("Las contraseñas no concuerdan");
            		} else {
            			retval = true;
            		}
            	}
            }
    	}

		return retval;
	}

	private void makeToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * @param dialogSuccessListener the dialogSuccessListener to set
	 */
	public void setDialogSuccesListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}

}
