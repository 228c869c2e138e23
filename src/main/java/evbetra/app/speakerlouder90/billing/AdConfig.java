/*
 * Controls the main screen's ads through MainActivity's accessors. setup shows or hides the banner
 * by the "premiumpass" flag and, for other users, loads the banner and a rewarded ad; resume
 * passes the lifecycle on to the banner. A banner that fails to load hides itself, so no empty
 * slot stays on screen. loadRewardedAd keeps an already loaded rewarded ad on the activity and
 * otherwise starts a fresh load.
 */
package evbetra.app.speakerlouder90.billing;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import evbetra.app.speakerlouder90.MainActivity;

/**
 * Banner and rewarded ad of the main screen. Premium users get no banner.
 */
public final class AdConfig {
    private static final String TAG = "AdConfig";

    private AdConfig() {
    }

    public static void setup(MainActivity activity) {
        final AdView adView = activity.getAdView();
        if (activity.getSessionManager().getBoolean("premiumpass")) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            return;
        }
        // A missing AdView skips only the banner; the rewarded ad below is loaded anyway.
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.e(TAG, "banner " + error);
                    adView.setVisibility(View.GONE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
        loadRewardedAd(activity);
    }

    public static void resume(MainActivity activity) {
        AdView adView = activity.getAdView();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * The premium popup needs a rewarded ad object at once; a loaded one is kept.
     */
    public static void loadRewardedAd(MainActivity activity) {
        RewardedAd current = activity.getRewardedAd();
        if (current != null && current.isLoaded()) {
            return;
        }
        RewardedAd rewardedAd = new RewardedAd(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Stored before loading starts, so a second call while this ad is still loading finds it
        // not loaded and replaces it with a new one.
        activity.setRewardedAd(rewardedAd);
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
                Log.e(TAG, "rewarded " + error);
            }
        });
    }
}
