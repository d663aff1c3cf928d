/*
 * Callback receiving a list of CustomCard objects, or an error message alone.
 */
package com.renroza.interfaces;

import com.renroza.objects.CustomCard;

import java.util.ArrayList;

public interface GetCardsListener {
	public void cardsReceived(ArrayList<CustomCard> cards);
	public void error(String message);
}
