/*
 * Callback signalling success with no data, or an error title and message.
 */
package com.renroza.interfaces;

public interface WSGenericListener {
	public void success();
	public void error(String title, String message);
}
