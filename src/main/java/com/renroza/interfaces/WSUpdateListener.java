package com.renroza.interfaces;

/**
 * Delivers a membresias count, or an error title and message.
 */
public interface WSUpdateListener {
	public void success(int membresias);
	public void error(String title, String message);
}
