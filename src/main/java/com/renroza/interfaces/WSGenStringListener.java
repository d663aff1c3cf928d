/*
 * Callback delivering a single string result, or an error title and message.
 */
package com.renroza.interfaces;

public interface WSGenStringListener {
	public void success(String result);
	public void error(String title, String message);
}
