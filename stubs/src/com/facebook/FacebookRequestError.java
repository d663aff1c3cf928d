// Stand-in for the Facebook SDK 3.x FacebookRequestError: the message of a failed stand-in request.
package com.facebook;

public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
