/*
 * Callback telling the caller whether a dialog finished with success or not.
 */
package com.renroza.interfaces;

public interface DialogSuccessListener {
	public void dialogFinished(boolean success);
}
