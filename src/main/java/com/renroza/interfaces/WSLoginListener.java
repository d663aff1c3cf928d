/*
 * Callback receiving the token from a successful login, or an error.
 */
package com.renroza.interfaces;

public interface WSLoginListener {
	public void loginSuccess(String token);
	public void error(String title, String message);
}
