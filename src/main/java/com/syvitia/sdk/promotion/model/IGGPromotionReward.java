package com.syvitia.sdk.promotion.model;

import java.text.NumberFormat;

/**
 * The IGGPromotionReward class is a data model that describes the reward for claiming a successful referral.
 * <p><strong>Note: </strong>Do not instantiate this class. It should only be returned by the SDK methods.</p>
 */
public class IGGPromotionReward {

	private int pointsAwarded;
	
	private String rewardName;

	/**
	 * Formatted points awarded.
	 * 
	 * @return The formatted points awarded
	 */
	public String getFormattedPointsAwarded() {
		// Uses the default locale's grouping, so 12345 becomes "12,345" in an English locale and
		// "12.345" in a German one.
		return NumberFormat.getNumberInstance().format(pointsAwarded);
	}

	/**
	 * The display string for reward.
	 * 
	 * @return The display string for reward.
	 */
	public String getRewardDisplay() {
		// Prints "null" for the name part when no reward name was set, e.g. "1,500 null".
		return String.format("%s %s", getFormattedPointsAwarded(), getRewardName());
	}

	/**
	 * Points awarded.
	 * 
	 * @return the pointsAwarded
	 */
	public int getPointsAwarded() {
		return pointsAwarded;
	}

	/**
	 * 
	 * @param pointsAwarded the pointsAwarded to set
	 */
	public void setPointsAwarded(int pointsAwarded) {
		this.pointsAwarded = pointsAwarded;
	}

	/**
	 * Reward name.
	 * 
	 * @return Reward name.
	 */
	public String getRewardName() {
		return rewardName;
	}
	
	/**
	 * 
	 * @param rewardName the rewardName to set
	 */
	public void setRewardName(String rewardName) {
		this.rewardName = rewardName;
	}
}
