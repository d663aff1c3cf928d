/*
 * Callback reporting a changed connection state as a single connected flag.
 */
package com.renroza.interfaces;

public interface FBStateListener {
	public void stateChanged(boolean connected);
}
