package com.renroza.interfaces;

/**
 * Delivers an integer delta and a deleted flag, or an error.
 */
public interface WSRewardsDeltaListener {
	public void success(int delta, boolean deleted);
	public void error(String title, String content);
}
