/* Stand-in for Google Mobile Ads' RewardItem (not served here): the reward a watched ad grants;
   the app reads nothing from it. */
package com.google.android.gms.ads.rewarded;

/**
 * Has no getType or getAmount, unlike the real RewardItem.
 */
public final class RewardItem {
}
