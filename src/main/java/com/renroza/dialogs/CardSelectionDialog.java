/*
 * Builds a cancelable alert dialog whose body is a progress spinner with an image view stacked on
 * it, plus Cancelar and Aceptar buttons.
 */
package com.renroza.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renroza.objects.CustomCard;

public class CardSelectionDialog extends AlertDialog {

	CustomCard card;
	
	public CardSelectionDialog(Context context,CustomCard card) {
		super(context);
		this.card = card;
	}
	
	@Override
	protected void onCreate(Bundle b) {
		// The view and buttons are set before the alert installs its content in super.onCreate.
		FrameLayout layout = new FrameLayout(getContext());
		
		ProgressBar prog = new ProgressBar(getContext());
		ImageView img = new ImageView(getContext());
		
		// FrameLayout draws children in the order they are added, so the image is drawn on top of
		// the progress bar.
		layout.addView(prog);
		layout.addView(img);
		
		setView(layout);
		setCancelable(true);
		
		// Both handlers are empty; AlertDialog dismisses itself after either button is pressed.
		setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		super.onCreate(b);
	}
}
