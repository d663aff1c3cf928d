/*
 * Callback for a rewards update: a success flag, or an error title and message.
 */
package com.renroza.interfaces;

public interface WSRewardsUpdate {
	public void sucess(boolean success);
	public void error(String title, String message);
}
