/*
 * Offers a choice between registering and signing in, and each button leaves the host activity for
 * a new one. Both buttons pass the extra src=2, dismiss the dialog, finish the given activity and
 * then start the target activity through it.
 */
package com.renroza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renroza.loyalklip.LoginNuevoActivity;
import com.renroza.loyalklip.R;
import com.renroza.loyalklip.RegistroActivity;

public class RegisterMenuDialog extends Dialog {

	Context	con;
	Activity act;

	public RegisterMenuDialog(final Activity act, final Context con) {
		super(con);
		this.act = act;
		this.con = con;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_register_menu);

		// Replaces the default dialog window background with a transparent one, so only the layout
		// draws a background.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.btn_registermenu_registrarse).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(con, RegistroActivity.class);
				intent.putExtra("src", 2);
				// The dialog is dismissed before its owning activity finishes, which avoids
				// leaking its window.
				dismiss();
				act.finish();
				act.startActivity(intent);
			}
		});

		findViewById(R.id.btn_registermenu_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(con, LoginNuevoActivity.class);
				intent.putExtra("src", 2);
				dismiss();
				act.finish();
				act.startActivity(intent);
			}
		});
	}

}
