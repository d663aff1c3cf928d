// Stand-in for the Facebook SDK 3.x Response: the answer of a stand-in Graph request, an error or none.
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

	final GraphUser user;
	private final FacebookRequestError error;

	Response(GraphUser user, FacebookRequestError error) {
		this.user = user;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
