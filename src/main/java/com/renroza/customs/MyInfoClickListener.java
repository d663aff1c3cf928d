/*
 * Shows the message given at construction as a long toast centered on screen each time the
 * attached view is clicked.
 */
package com.renroza.customs;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class MyInfoClickListener implements View.OnClickListener {

	String message;

	public MyInfoClickListener(String message) {
		this.message = message;
	}

	@Override
	public void onClick(View v) {
		Toast toast = Toast.makeText(v.getContext(), message,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
