// Stand-in for the Facebook SDK 3.x Session: opening always succeeds and publish permissions are
// granted at once, with no Facebook app, login screen or network. Status callbacks run on the main
// looper, as the SDK posts them.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	/** The request code the SDK gives its login activity (0xface). */
	static final int AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Session activeSession;
	/** The UiLifecycleHelpers now resumed: their callbacks follow whichever session is active. */
	private static final List<UiLifecycleHelper> resumedHelpers = new ArrayList<UiLifecycleHelper>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** With no session, no helper is kept either: what follows starts afresh. */
	public static void setActiveSession(Session session) {
		activeSession = session;
		if (session == null) {
			resumedHelpers.clear();
		}
	}

	/**
	 * With the login UI allowed, a new session becomes active and opens (the user "logs in").
	 * Without it, the SDK opens only a cached token; the stand-in caches none and returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session();
		if (callback != null) {
			session.callbacks.add(callback);
		}
		setActiveSession(session);
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/**
	 * Grants the permissions, then answers as the SDK's login activity does: the request's activity
	 * gets onActivityResult(0xface, RESULT_OK, ...) and the callbacks get OPENED_TOKEN_UPDATED.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("The session is not open");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliverActivityResult(request.activity);
				setState(SessionState.OPENED_TOKEN_UPDATED);
			}
		});
	}

	/** The permissions were granted when asked for, so there is nothing left to do here. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return requestCode == AUTHORIZE_ACTIVITY_CODE;
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	static void addResumedHelper(UiLifecycleHelper helper) {
		if (!resumedHelpers.contains(helper)) {
			resumedHelpers.add(helper);
		}
	}

	static void removeResumedHelper(UiLifecycleHelper helper) {
		resumedHelpers.remove(helper);
	}

	private void setState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		if (this == activeSession) {
			for (UiLifecycleHelper helper : resumedHelpers) {
				// A finishing activity would be paused on a phone, its helper no longer resumed.
				if (helper.callback != null && (helper.activity == null || !helper.activity.isFinishing())) {
					toCall.add(helper.callback);
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toCall) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	private static void deliverActivityResult(Activity activity) {
		if (activity == null) {
			return;
		}
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
