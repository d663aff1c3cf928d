/*
 * Hosts the Facebook login button and forwards each fragment lifecycle call to a
 * UiLifecycleHelper, which tracks the session and reports changes through the status callback. The
 * callback hands them to onSessionStateChange. It tells the FBStateListener true for an open
 * session and false for a closed one, and says nothing for any other state. The helper is built in
 * onCreate, and every later forward relies on it. The listener comes from setFbListener and may
 * never be set.
 */
package com.renroza.loyalklip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroza.interfaces.FBStateListener;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

/**
 * The Facebook link of the security screen: a login button that opens the Facebook session. Each
 * time the session opens or closes, the listener hears the new state.
 */
public class LoginFragment extends Fragment {

	private UiLifecycleHelper uiHelper;
	FBStateListener fbListener;
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_facebook_login, container, false);
		LoginButton authButton = (LoginButton) view.findViewById(R.id.login_button);
        // Binding the button to this fragment routes the login activity's result to this
        // fragment's onActivityResult, which passes it on to the helper.
        authButton.setFragment(this);
        return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The helper takes the callback, which is why the callback is a field initialised before
	    // onCreate runs.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The helper sees the login result only through this forward.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// State changes that arrive before a listener is set are dropped, not held back.
		if (fbListener == null)
			return;
	    if (state.isOpened()) {
	    	fbListener.stateChanged(true);
	    } else if (state.isClosed()) {
	    	fbListener.stateChanged(false);
	    }
	}

	public void setFbListener(FBStateListener fbListener) {
		this.fbListener = fbListener;
	}

	/**
	 * Shows or hides the whole fragment.
	 */
	public void setVisibility(int visibility) {
		// getView is null before onCreateView and after the view is destroyed, and then the call
		// does nothing.
		if (getView() != null)
			getView().setVisibility(visibility);
	}
}
