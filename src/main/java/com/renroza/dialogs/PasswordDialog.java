/*
 * Asks for the stored account password before letting the user continue, comparing the typed text
 * with the saved hash through BeriaUtils.checkPwd. On a match it dismisses and reports true. On a
 * mismatch it stays open and reports false, leaving the reaction to the listener. The cancel
 * button doubles as password recovery: it sends the saved login email to WSPwdRecover and closes
 * the dialog once that call returns, showing the outcome as a toast.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPwdRecover;

public class PasswordDialog extends Dialog implements View.OnClickListener {

	DialogSuccessListener dialogSuccessListener;
	
	public PasswordDialog(Context context) {
		super(context);
		
		// The window feature is requested before setContentView, as Android requires. The second
		// constructor repeats this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_seg_password);
		
		Button boton = (Button) this.findViewById(R.id.btn_entrar);
		boton.setOnClickListener(this);
		
		boton = (Button) this.findViewById(R.id.btn_cancelar);
		boton.setOnClickListener(this);
	}
	
	/**
	 * Same setup as the first constructor, but replaces the title text with the given message.
	 */
	public PasswordDialog(Context context, String message) {
		super(context);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_seg_password);
		
		TextView text = (TextView) this.findViewById(R.id.pwd_message_title);
		text.setText(message);
		
		Button boton = (Button) this.findViewById(R.id.btn_entrar);
		boton.setOnClickListener(this);
		
		boton = (Button) this.findViewById(R.id.btn_cancelar);
		boton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_entrar) {
			// Trimmed, so leading and trailing spaces are ignored, just as when LoginDialog saved
			// the password.
			String password = ((EditText) this.findViewById(R.id.text_pwd)).getText().toString().trim();
			
			SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
	    	
			// Reads the hash written by LoginDialog.darAccesso; the default is empty when no
			// account is stored.
			String savedPwd = settings.getString(getContext().getString(R.string.pref_user_password), "");
			
			if (BeriaUtils.checkPwd(password, savedPwd)) {
				// isShowing guards the case where the dialog is already closed before dismissing.
				if (isShowing()) 
					dismiss();
				
				if (this.dialogSuccessListener != null) 
					dialogSuccessListener.dialogFinished(true);
			}
			else if (this.dialogSuccessListener != null) 
				dialogSuccessListener.dialogFinished(false);
		}
		else if (v.getId() == R.id.btn_cancelar) {
			SharedPreferences settings = getContext().getSharedPreferences(getContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
			// Uses the login email that LoginDialog saved; it is empty when there is none.
			String email = settings.getString(getContext().getString(R.string.pref_user_login), "");
			
			WSPwdRecover ws = new WSPwdRecover(getContext());
			ws.setEmail(email);
			
			ws.setGenericListener(new WSGenericListener() {
				
				@Override
				public void success() {
					// cancel, unlike dismiss, also notifies any cancel listener before closing.
					if (isShowing()) cancel();
					
					makeToast("Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de ó correo no deseado.");
				}
				
				@Override
				public void error(String errorcode, String text) {
					makeToast(text);
					
					// On error the dialog closes after the toast, so the user must reopen it to
					// retry.
					cancel();
				}
			});
			ws.execute();
		}
	}
	
	private void makeToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Keep the method name exactly as spelled; callers use it.
	 */
	public void setDialogSuccesListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}
}
