/*
 * Sets up in-app billing for the main activity, shows the premium bottom sheet and turns the
 * premium pass on or off in the UI and session state. The Play Billing client does only one job
 * here: it fetches the display price of the single in-app SKU and stores it under "passPrice". A
 * second helper does the rest: it starts setup, queries the inventory and runs the purchase flow.
 * Its listeners and the rewarded-ad callback all end in enablePremiumPass. initBilling must run
 * before showPremiumPopup, because the popup reads the helper and the ready flag that setup
 * assigns.
 */
package evbetra.app.speakerlouder90.billing;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import evbetra.app.speakerlouder90.LoudlyApp;
import evbetra.app.speakerlouder90.MainActivity;
import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.billing2.IabResult;
import evbetra.app.speakerlouder90.billing2.Inventory;
import evbetra.app.speakerlouder90.billing2.Purchase;
import evbetra.app.speakerlouder90.utils.AppConfig;
import evbetra.app.speakerlouder90.utils.EventLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class BillingHelper {
    /**
     * Public entry point that returns a new purchase callback bound to the given activity; the
     * lifetime-pass click handler passes it to launchPurchaseFlow.
     */
    public static final evbetra.app.speakerlouder90.billing2.BillingHelper.PurchaseFinishedListener
    purchaseListener(final MainActivity mainActivity) {
        return createPurchaseListener(mainActivity);
    }

    /**
     * Public entry point that returns a new inventory callback bound to the activity; the helper
     * setup callback uses it once setup has succeeded.
     */
    public static final evbetra.app.speakerlouder90.billing2.BillingHelper.InventoryListener inventoryListener(
            MainActivity mainActivity) {
        return createInventoryListener(mainActivity);
    }

    /**
     * Starts both billing paths, one after the other, without waiting on either. The price query
     * and the helper setup run asynchronously, so their results can arrive in any order. Kotlin's
     * checkNotNullParameter throws NullPointerException if activity is null.
     */
    public static final void initBilling(final MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "$this$billing");
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener((billingResult, purchases) -> {
        });
        activity.setBillingClient(builder.build());
        // The client is read back through the activity getter, so the rest of the method uses the
        // instance the activity actually holds.
        BillingClient refbillingClient = activity.getBillingClient();
        if (refbillingClient != null) {
            refbillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Intrinsics.checkNotNullParameter(billingResult, "billingResult");
                    MainActivity.logMessage(activity, "" + billingResult.toString(), null, 2, null);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        MainActivity.logMessage(activity, "onBillingSetupFinished() response: " + billingResult.getResponseCode(), null, 2, null);
                        // Only the one SKU is queried, as a one-time INAPP product, so at most one
                        // price comes back.
                        List<String> arr = new ArrayList<>();
                        arr.add("com.smoothmobile.loudvolumeboost.lifetimepass");
                        SkuDetailsParams.Builder sku = SkuDetailsParams.newBuilder();
                        sku.setSkusList(arr);
                        sku.setType(BillingClient.SkuType.INAPP);
                        BillingClient billingClient = activity.getBillingClient();
                        if (billingClient != null) {
                            billingClient.querySkuDetailsAsync(sku.build(), new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(BillingResult skuResult, List<SkuDetails> skuDetailsList) {
                                    Intrinsics.checkNotNullExpressionValue(skuResult, "skuResult");
                                    // On an error code or a null list nothing is stored, and any
                                    // earlier "passPrice" in the session stays in place.
                                    if (skuResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                                        return;
                                    }
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        Intrinsics.checkNotNullExpressionValue(skuDetails, "skuDetails");
                                        MainActivity.logMessage(activity, skuDetails.getPrice(), null, 2, null);
                                        // Each returned detail overwrites the price, so with
                                        // several entries the last one wins.
                                        activity.setPassPrice(skuDetails.getPrice());
                                        // store the price with a dot as decimal separator
                                        if (activity.getPassPrice() != null) {
                                            String str = activity.getPassPrice();
                                            Intrinsics.checkNotNull(str);
                                            // For example, a price of "1,99 €" is stored as "1.99
                                            // €". Every comma is replaced, not only the decimal
                                            // one.
                                            if (StringsKt.contains(str, ",", false)) {
                                                String str2 = activity.getPassPrice();
                                                Intrinsics.checkNotNull(str2);
                                                activity.setPassPrice(StringsKt.replace(str2, ",", ".", false));
                                            }
                                        }
                                        SessionManager sessionManager = activity.getSessionManager();
                                        String passPrice = activity.getPassPrice();
                                        String obj;
                                        // A null price is written as an empty string. The popup
                                        // then shows "for " followed by nothing, because only the
                                        // literal "passPrice" counts as never fetched.
                                        if (passPrice != null) {
                                            obj = passPrice;
                                        } else {
                                            obj = "";
                                        }
                                        sessionManager.putString("passPrice", obj);
                                    }
                                }
                            });
                        }
                    } else {
                        MainActivity.logMessage(activity, "onBillingSetupFinished() error code: " + billingResult.getResponseCode(), null, 2, null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        // The helper is stored on the activity before setup starts, so its callbacks, and the
        // popup, find it through getIapUtil.
        activity.setIapUtil(new evbetra.app.speakerlouder90.billing2.BillingHelper
                (activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY"));
        evbetra.app.speakerlouder90.billing2.BillingHelper iapUtil = activity.getIapUtil();
        Intrinsics.checkNotNull(iapUtil);
        iapUtil.startSetup(new evbetra.app.speakerlouder90.billing2.BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public final void onIabSetupFinished(IabResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                // Two separate checks, not an else: a failed setup is only logged and leaves the
                // ready flag as it was.
                if (!result.isSuccess()) {
                    MainActivity.logMessage(activity, "In-app Billing setup failed: " + result, null, 2, null);
                }
                if (result.isSuccess()) {
                    MainActivity.logMessage(activity, "In-app Billing is set up OK", null, 2, null);
                    // If the helper has been cleared in the meantime, purchases are marked as
                    // unavailable; the popup then shows a toast instead of starting a purchase.
                    if (activity.getIapUtil() == null) {
                        activity.setReady(false);
                        return;
                    }
                    try {
                        // Ready is set before the inventory query, so if queryInventoryAsync
                        // throws BillingException the flag stays true and only the stack trace is
                        // printed.
                        activity.setReady(true);
                        evbetra.app.speakerlouder90.billing2.BillingHelper iapUtil2 = activity.getIapUtil();
                        Intrinsics.checkNotNull(iapUtil2);
                        iapUtil2.queryInventoryAsync(inventoryListener(activity));
                    } catch (evbetra.app.speakerlouder90.billing2.BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Applies the premium state. Status "1" is the permanent pass from a purchase or a restored
     * inventory item. Any other value, "2" from a rewarded ad, is the time-limited pass and also
     * records its start time. Both branches hide the remove-ads buttons on both fragments and the
     * ad view. The call is idempotent, so repeated calls only rewrite the same flags.
     */
    public static final void enablePremiumPass(MainActivity receiver, String status) {
        String obj;
        Intrinsics.checkNotNullParameter(receiver, "$this$enablePremiumPass");
        Intrinsics.checkNotNullParameter(status, "status");
        EventLogger.logEvent(receiver, receiver.getTag(), "enable_PremiumPass", status);
        // The permanent branch leaves "pass_type" untouched; callers set it to false themselves
        // before calling with "1".
        if (Intrinsics.areEqual(status, "1")) {
            receiver.getSessionManager().putBoolean("premiumpass", true);
            Button text = receiver.getBasicFragment().getRemoveAdsButton();
            if (text != null) {
                // 8 is View.GONE, so the button takes no layout space; fragments whose button is
                // still null are skipped.
                text.setVisibility(8);
            }
            Button btnAdjust = receiver.getAdvanceFragment().getRemoveAdsButton();
            if (btnAdjust != null) {
                btnAdjust.setVisibility(8);
            }
            ViewGroup adView = receiver.getAdView();
            if (adView != null) {
                adView.setVisibility(8);
                // Both returns end the permanent branch, so the timestamp code below runs only for
                // other statuses.
                return;
            }
            return;
        }
        // any other status: a time-limited pass, remember when it started
        SessionManager sessionManager = receiver.getSessionManager();
        // With no date format on the activity, the start time is stored as an empty string rather
        // than null.
        SimpleDateFormat dateFormat = receiver.getDateFormat();
        if (dateFormat != null) {
            Calendar instance = Calendar.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
            obj = dateFormat.format(instance.getTime());
        } else {
            obj = null;
        }
        if (obj == null) {
            obj = "";
        }
        sessionManager.putString("currentTime", obj);
        receiver.getSessionManager().putBoolean("premiumpass", true);
        // True marks the pass as time-limited, as opposed to false, which the purchase and
        // inventory paths set for the lifetime pass.
        receiver.getSessionManager().putBoolean("pass_type", true);
        Button text2 = receiver.getBasicFragment().getRemoveAdsButton();
        if (text2 != null) {
            text2.setVisibility(8);
        }
        Button btnAdjust2 = receiver.getAdvanceFragment().getRemoveAdsButton();
        if (btnAdjust2 != null) {
            btnAdjust2.setVisibility(8);
        }
        ViewGroup adView2 = receiver.getAdView();
        if (adView2 != null) {
            adView2.setVisibility(8);
        }
    }

    /**
     * Builds the callback the helper calls when a purchase flow ends. Failures are only logged or
     * ignored. A success sets the premium flags, tracks "iap_purchased" and applies the permanent
     * pass.
     */
    private static final evbetra.app.speakerlouder90.billing2.BillingHelper.PurchaseFinishedListener createPurchaseListener(final MainActivity activity) {
        return new evbetra.app.speakerlouder90.billing2.BillingHelper.PurchaseFinishedListener() {
            @Override
            public final void onPurchaseFinished(IabResult result, Purchase purchase) {
                MainActivity mainActivity = activity;
                MainActivity.logMessage(mainActivity, "Purchase finished: " + result + ", purchase: " + purchase, null, 2, null);
                // Without a helper the result is only logged; no premium state changes.
                if (activity.getIapUtil() == null) {
                    return;
                }
                Intrinsics.checkNotNullExpressionValue(result, "result");
                if (result.isFailure()) {
                    // response 7 is logged as a restored purchase, response 1 is ignored
                    if (result.getResponse() == 7) {
                        MainActivity mainActivity2 = activity;
                        MainActivity.logMessage(mainActivity2, (String.valueOf(result.getResponse()) + "  purchased restored") + "//", null, 2, null);
                        return;
                    } else if (result.getResponse() == 1) {
                        return;
                    } else {
                        MainActivity mainActivity2 = activity;
                        MainActivity.logMessage(mainActivity2, String.valueOf(result.getResponse()) + "//", null, 2, null);
                        return;
                    }
                }
                // Reached only when the result is not a failure; the purchase object is logged as
                // part of the message.
                MainActivity.logMessage(mainActivity, "Purchase successful." + purchase, null, 2, null);
                if (purchase == null) {
                    String sku = null;
                    if (!Intrinsics.areEqual(sku, "com.smoothmobile.loudvolumeboost.lifetimepass")) {
                        return;
                    }
                }
                // The flags are written here and written again inside enablePremiumPass("1");
                // "pass_type" false records a lifetime purchase.
                activity.getSessionManager().putBoolean("premiumpass", true);
                EventLogger.INSTANCE.trackEvent(activity, "iap_purchased");
                activity.getSessionManager().putBoolean("pass_type", false);
                BillingHelper.enablePremiumPass(activity, "1");
            }
        };
    }

    /**
     * Builds the callback for the inventory query that runs after helper setup. It restores the
     * permanent pass when any owned purchase matches the lifetime SKU, which is how a reinstall or
     * a new session regains premium.
     */
    private static final evbetra.app.speakerlouder90.billing2.BillingHelper.InventoryListener createInventoryListener(final MainActivity activity) {
        return new evbetra.app.speakerlouder90.billing2.BillingHelper.InventoryListener() {
            @Override
            public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (activity.getIapUtil() == null) {
                    return;
                }
                Intrinsics.checkNotNullExpressionValue(result, "result");
                if (result.isFailure()) {
                    // A failed query is only logged, and the premium flags keep whatever the
                    // session already held.
                    MainActivity.logMessage(activity, "" + result.toString(), null, 2, null);
                } else {
                    Intrinsics.checkNotNullExpressionValue(inventory, "inventory");
                    // The loop bound is taken once, while each item is fetched again from
                    // getAllPurchases; every matching purchase re-applies the same state.
                    int size = inventory.getAllPurchases().size();
                    for (int i = 0; i < size; i++) {
                        Object item = inventory.getAllPurchases().get(i);
                        Intrinsics.checkNotNullExpressionValue(item, "inventory.allPurchases[i]");
                        String sku = ((Purchase) item).getSku();
                        Intrinsics.checkNotNullExpressionValue(sku, "inventory.allPurchases[i].sku");
                        if (Intrinsics.areEqual(sku, "com.smoothmobile.loudvolumeboost.lifetimepass")) {
                            MainActivity mainActivity = activity;
                            EventLogger.logEvent(mainActivity, mainActivity.getTag(), "QueryInventoryFinishedListener", sku);
                            activity.getSessionManager().putBoolean("pass_type", false);
                            activity.getSessionManager().putBoolean("premiumpass", true);
                            // The flag is read back right after writing it and logged as a check
                            // that the session holds true.
                            MainActivity.logMessage(activity, activity.getSessionManager().getBoolean("premiumpass", false) + "querystatus------", null, 2, null);
                            BillingHelper.enablePremiumPass(activity, "1");
                        }
                    }
                }
                // The debug flag is cleared after every inventory result, success or failure.
                if (AppConfig.DebugFlags.isVolumeChanged()) {
                    AppConfig.DebugFlags.setVolumeChanged(false);
                }
            }
        };
    }

    /**
     * Builds and shows the premium bottom sheet. It offers a rewarded-ad option, which grants the
     * time-limited pass, and a lifetime-purchase option, which starts the helper purchase flow.
     * Both click handlers dismiss the dialog before the ad or the purchase UI takes over.
     */
    public static final void showPremiumPopup(final MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "$this$premiumPopup");
        // A new rewarded-ad load is requested each time the sheet opens; the loaded check below
        // decides on the ad state at this moment.
        AdConfig.loadRewardedAd(activity);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.SheetDialog);
        dialog.setContentView(R.layout.popup_premium);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout ll_premium = (LinearLayout) dialog.findViewById(R.id.ll_premium);
        LinearLayout ll_button = (LinearLayout) dialog.findViewById(R.id.ll_button);
        LinearLayout ll_lifetime = (LinearLayout) dialog.findViewById(R.id.ll_lifetime);
        TextView text_lifetime = (TextView) dialog.findViewById(R.id.lifetime_price);
        // "passPrice" as the stored value means no price was fetched yet
        if (!Intrinsics.areEqual(activity.getSessionManager().getString("passPrice", "passPrice"), "passPrice")) {
            StringBuilder sb = new StringBuilder();
            sb.append("for ");
            sb.append(activity.getSessionManager().getString("passPrice", "passPrice"));
            String priceText = sb.toString();
            if (text_lifetime != null) {
                text_lifetime.setText(priceText);
            }
        } else if (text_lifetime != null) {
            // Fallback text shown until a price has been fetched and stored.
            String defaultPriceText = "for $0.99";
            text_lifetime.setText(defaultPriceText);
        }
        RewardedAd refrewardedAd = activity.getRewardedAd();
        // The activity must already hold a rewarded ad object; if it is null, checkNotNull throws
        // NullPointerException and the sheet never appears.
        Intrinsics.checkNotNull(refrewardedAd);
        // With the ad option hidden, the weight sum drops from 2 to 1, so the lifetime option
        // alone fills the button row.
        if (!refrewardedAd.isLoaded()) {
            Intrinsics.checkNotNull(ll_premium);
            ll_premium.setVisibility(View.GONE);
            Intrinsics.checkNotNull(ll_button);
            ll_button.setWeightSum(1.0f);
        } else {
            Intrinsics.checkNotNull(ll_premium);
            ll_premium.setVisibility(View.VISIBLE);
            Intrinsics.checkNotNull(ll_button);
            ll_button.setWeightSum(2.0f);
        }
        // The listener is attached even when the option is hidden; a GONE view receives no clicks.
        ll_premium.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                RewardedAd refrewardedAd2 = activity.getRewardedAd();
                Intrinsics.checkNotNull(refrewardedAd2);
                // The ad is checked again at click time, because it may have been shown or dropped
                // since the sheet opened. If it is not loaded, the click does nothing and the
                // sheet stays open.
                if (refrewardedAd2.isLoaded()) {
                    dialog.dismiss();
                    RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdClosed() {
                            // Closing the ad triggers the next load, so a later popup can offer
                            // the reward again.
                            AdConfig.loadRewardedAd(activity);
                            EventLogger.logEvent(LoudlyApp.Companion.getInstance(), activity.getTag(), "onRewardedAdClosed", "");
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {
                            EventLogger.logEvent(LoudlyApp.Companion.getInstance(), activity.getTag(), "onRewardedAdFailedToShow", "");
                        }

                        @Override
                        public void onRewardedAdOpened() {
                            EventLogger.logEvent(LoudlyApp.Companion.getInstance(), activity.getTag(), "onRewardedAdOpened", "");
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Intrinsics.checkNotNullParameter(rewardItem, "rewardItem");
                            EventLogger.logEvent(LoudlyApp.Companion.getInstance(), activity.getTag(), "onUserEarnedReward", "");
                            // Status "2" selects the time-limited branch of enablePremiumPass,
                            // which records the start time and sets "pass_type" to true.
                            BillingHelper.enablePremiumPass(activity, "2");
                        }
                    };
                    RewardedAd rewardedAd = activity.getRewardedAd();
                    if (rewardedAd != null) {
                        // The ad is fetched again from the activity here, and a null ad is
                        // skipped, not dereferenced.
                        rewardedAd.show(activity, rewardedCallback);
                    }
                }
            }
        });
        // The lifetime view must exist in the layout; checkNotNull throws otherwise.
        Intrinsics.checkNotNull(ll_lifetime);
        ll_lifetime.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Not ready means helper setup failed, has not finished, or found no helper; the
                // user gets a toast and the sheet closes.
                if (!activity.isReady()) {
                    dialog.dismiss();
                    Toast.makeText(activity, "Doesn't have google account sign-in!!", Toast.LENGTH_SHORT).show();
                } else if (activity.getIapUtil() != null && !Intrinsics.areEqual("com.smoothmobile.loudvolumeboost.lifetimepass", "")) {
                    try {
                        evbetra.app.speakerlouder90.billing2.BillingHelper iapUtil = activity.getIapUtil();
                        if (iapUtil != null) {
                            // The result reaches a new purchase listener from purchaseListener,
                            // which applies the permanent pass on success.
                            iapUtil.launchPurchaseFlow(activity, "com.smoothmobile.loudvolumeboost.lifetimepass", 10001, BillingHelper.purchaseListener(activity), "");
                        }
                    } catch (evbetra.app.speakerlouder90.billing2.BillingHelper.BillingException billingException) {
                        // A BillingException from launchPurchaseFlow is only logged, and the sheet
                        // still closes below.
                        MainActivity.logMessage(activity, "onProductClick: " + billingException.getMessage(), null, 2, null);
                    }
                    // If the app is ready but the helper is null, this branch is skipped and the
                    // sheet stays open with no feedback.
                    dialog.dismiss();
                }
            }
        });
        // The sheet is forced to expanded, so the whole layout shows at once instead of a peek
        // height.
        View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
        Intrinsics.checkNotNull(bottomSheetInternal);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) bottomSheetInternal);
        Intrinsics.checkNotNullExpressionValue(behavior, "from<FrameLayout?>(bottomSheet!!)");
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            // The window background is made transparent, so only the layout's own background is
            // visible around the sheet.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The dialog is shown only while the activity is not finishing, which avoids adding a
        // window for an activity that is being torn down; both outcomes are logged as events.
        if (!activity.isFinishing()) {
            dialog.show();
            EventLogger.logEvent(activity, activity.getTag(), "onDialogshow", "");
        } else {
            EventLogger.logEvent(activity, activity.getTag(), "noDialogshow", "");
        }
    }
}
