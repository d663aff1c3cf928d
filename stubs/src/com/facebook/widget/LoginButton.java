// Stand-in for the Facebook SDK 3.x LoginButton: a Button that opens the active Session for its
// fragment's activity, or closes it when it is open.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {

	private static final String LOG_IN = "Log in with Facebook";
	private static final String LOG_OUT = "Log out";

	private Fragment fragment;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? LOG_OUT : LOG_IN);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
					setText(LOG_IN);
				} else {
					Activity activity = fragment != null ? fragment.getActivity() : null;
					Session.openActiveSession(activity, true, null);
					setText(LOG_OUT);
				}
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/** The stand-in's /me answer does not depend on read permissions. */
	public void setReadPermissions(String... permissions) {
	}
}
