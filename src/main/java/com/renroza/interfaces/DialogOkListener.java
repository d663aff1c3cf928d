/*
 * Callback pair for a dialog's confirm and cancel choices, passing dialog and button.
 */
package com.renroza.interfaces;

import android.content.DialogInterface;

public interface DialogOkListener {
	public void ok(DialogInterface dialog, int which);
	public void cancel(DialogInterface dialog, int which);
}
