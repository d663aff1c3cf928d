/*
 * Callback receiving the CustomCard list for the home screen, or an error.
 */
package com.renroza.interfaces;

import com.renroza.objects.CustomCard;

import java.util.ArrayList;

public interface WSMembresiasHomeListener {
	public void success(ArrayList<CustomCard> cards);
	public void error(String title, String message);	
}
