/* Stand-in for Google Mobile Ads' RewardedAd (not served here): a blank ad that always loads and,
   once shown, always grants one "reward"; callbacks after the first are posted to the main looper. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(0); // nothing loaded to show
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        // The reward and the close follow at once with nothing shown, whereas a real rewarded ad
        // grants the reward only after it is watched.
        handler.post(() -> {
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        });
    }
}
