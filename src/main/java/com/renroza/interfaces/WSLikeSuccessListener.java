/*
 * Callback receiving the Promo whose like request completed with success.
 */
package com.renroza.interfaces;

import com.renroza.objects.Promo;

public interface WSLikeSuccessListener {
	public void likeSuccess(Promo p);
}
