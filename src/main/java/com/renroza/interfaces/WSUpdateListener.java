package com.renroza.interfaces;

/**
 * Delivers the type of the saved section, or an error title and message.
 */
public interface WSUpdateListener {
	public void success(int type);
	public void error(String title, String message);
}
