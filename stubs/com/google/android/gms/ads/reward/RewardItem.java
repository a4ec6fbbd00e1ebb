/* Stand-in for Google Mobile Ads (not served here): the reward handed to onRewarded. */
package com.google.android.gms.ads.reward;

public class RewardItem {

	private final String type;
	private final int amount;

	public RewardItem(String type, int amount) {
		this.type = type;
		this.amount = amount;
	}
}
