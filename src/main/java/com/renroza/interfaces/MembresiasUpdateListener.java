/*
 * Callback carrying an error title and content from a membresias update.
 */
package com.renroza.interfaces;

public interface MembresiasUpdateListener {
	public void error(String title, String content);
}
