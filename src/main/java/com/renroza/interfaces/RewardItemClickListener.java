/*
 * Click callback passing the clicked RewardCard together with the view that was clicked.
 */
package com.renroza.interfaces;

import android.view.View;

import com.renroza.objects.RewardCard;

public interface RewardItemClickListener {
	public void onItemClick(RewardCard reward, View view);
}
