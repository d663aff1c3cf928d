/*
 * Callback receiving one RewardCard, or an error with only a message.
 */
package com.renroza.interfaces;

import com.renroza.objects.RewardCard;

public interface WSRewardInfoListener {
	public void rewardSuccess(RewardCard reward);
	public void rewardError(String message);
}
