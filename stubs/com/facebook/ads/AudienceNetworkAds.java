/* Stand-in for Facebook Audience Network's AudienceNetworkAds (not served here): no network to
   set up, initialize only logs. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.d("AudienceNetworkAds", "initialize: no ad network here");
    }
}
