/*
 * Stand-in for the Google Play Store's in-app billing service, which this machine does not have.
 * It answers "unpaid": billing is supported for "inapp", nothing is owned, and a buy request gets
 * a buy intent for a purchase screen that does not exist here, so it never completes and nothing
 * is paid. Only a test's own addOwnedItem call can give it an owned item.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class LocalBillingStore extends IInAppBillingService.Stub {
    private static final String TAG = "LocalBillingStore";
    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();

    public LocalBillingStore(Context context) {
        this.context = context;
    }

    /** Test-only: makes the store report this purchase (JSON and its Base64 signature) as owned. */
    public void addOwnedItem(String purchaseJson, String signature) {
        String sku;
        try {
            sku = new JSONObject(purchaseJson).optString("productId");
        } catch (JSONException e) {
            sku = "";
        }
        ownedSkus.add(sku);
        ownedData.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any type other than "inapp", "subs" included, gets a non-zero code here, whereas Play's
        // billing service also supports subscriptions.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + sku + ": no purchase screen here, the request never completes");
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // type and continuationToken are ignored, so all owned items come back in one page for any
        // type. Play instead separates items by type and can split the list into pages.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return bundle;
    }
}
