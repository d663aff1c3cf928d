// Stand-in for the Facebook SDK 3.x Request: answers with no network. GET "me" gives the user of
// PropertiesGraphUser's file; POST "me/feed" succeeds while the session is open; anything else
// answers with an error.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.IOException;

public class Request {

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.user, response);
				}
			}
		});
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/** Runs on the task's worker thread. */
	Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
			try {
				return new Response(PropertiesGraphUser.load(), null);
			} catch (IOException e) {
				return new Response(null, new FacebookRequestError("Cannot read the user's file: " + e.getMessage()));
			}
		}
		if (httpMethod == HttpMethod.POST && "me/feed".equals(graphPath)) {
			return new Response(null, null);
		}
		return new Response(null, new FacebookRequestError("The stand-in does not answer " + httpMethod + " " + graphPath));
	}

	/** Runs on the main thread. */
	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
