/*
 * Callback invoked once a rewards animation has run to its end.
 */
package com.renroza.interfaces;

public interface RewardsListener {
	public void animationEnded();
}
