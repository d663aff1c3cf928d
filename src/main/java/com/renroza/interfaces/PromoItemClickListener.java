/*
 * Click callback passing the clicked Promo together with the view that was clicked.
 */
package com.renroza.interfaces;

import android.view.View;

import com.renroza.objects.Promo;

public interface PromoItemClickListener {
	public void promoClicked(Promo p, View view);
}
