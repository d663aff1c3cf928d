package com.renroza.interfaces;

/**
 * Delivers an integer delta and an aplicados flag, or an error.
 */
public interface WSRewardsDeltaListener {
	public void success(int delta, boolean aplicados);
	public void error(String title, String content);
}
