/*
 * Callback receiving a list of Promo objects, or an error title and message.
 */
package com.renroza.interfaces;

import com.renroza.objects.Promo;

import java.util.ArrayList;

public interface WSPromoListener {
	public void success(ArrayList<Promo> promos);
	public void error(String title, String message);
}
