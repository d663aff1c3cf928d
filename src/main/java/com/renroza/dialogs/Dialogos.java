package com.renroza.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renroza.interfaces.DialogOkListener;

/**
 * Alerts on the given context. The positive button calls the listener's ok, the negative button
 * and the back key its cancel; an ok alert's back key counts as its button. The listener may be
 * null.
 */
public class Dialogos {

	/**
	 * With the buttons "Aceptar" and "Cancelar" and the title "Aviso".
	 */
	public static void makeYesNoAlert(Context c, String msg, DialogOkListener l) {
		makeYesNoAlert(c, msg, l, "Aceptar", "Cancelar", "Aviso");
	}

	public static void makeYesNoAlert(Context c, String msg, final DialogOkListener l, String yes,
			String no, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (l != null)
					l.ok(dialog, which);
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (l != null)
					l.cancel(dialog, which);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (l != null)
					l.cancel(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.show();
	}

	/**
	 * With no title and the button "Aceptar".
	 */
	public static void makeOkAlert(Context c, String msg, DialogOkListener l) {
		makeOkAlert(c, null, msg, l);
	}

	/**
	 * With the button "Aceptar".
	 */
	public static void makeOkAlert(Context c, String title, String msg, final DialogOkListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (l != null)
					l.ok(dialog, which);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (l != null)
					l.ok(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
		builder.show();
	}
}
