/*
 * Callback for a membresias delta update: a refresh flag, or an error.
 */
package com.renroza.interfaces;

public interface WSDeltaMembresiasUpdate {
	public void sucess(boolean refresh);
	public void error(String title, String content);
}
