/*
 * Runs the store billing lifecycle in a fixed order: startSetup binds and checks support, and only
 * after it reports success may queryInventoryAsync or launchPurchaseFlow run. setupDone and
 * asyncInProgress are the gate that checkReady tests, allowing one query or purchase at a time. A
 * purchase finishes in the activity's onActivityResult, which must pass the result to
 * handleActivityResult; the listener saved by launchPurchaseFlow is then called once and cleared.
 * Store codes are passed through in IabResult, local failures get negative codes, and dispose
 * unbinds and resets every field.
 */
package evbetra.app.speakerlouder90.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (v3 AIDL contract) for "inapp" items. Purchases are
 * accepted only when their signature verifies against the public key given to the constructor.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int UNKNOWN_RESPONSE = -1006;

    /**
     * Set only after isBillingSupported answers 0 and cleared by dispose; checkReady refuses every
     * operation while it is false.
     */
    public boolean setupDone;
    /**
     * True from the start of a query or purchase until its result is handed over; a second
     * operation meanwhile makes checkReady throw.
     */
    public boolean asyncInProgress;

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    /**
     * The current connection; callbacks from one that dispose has cleared are ignored by the
     * identity check in onServiceConnected.
     */
    private ServiceConnection connection;
    /**
     * True only when bindService accepted the bind, the one case in which dispose unbinds.
     */
    private boolean bound;
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * The listener hears once per successful connection, later and on the main thread; when
     * binding is refused it hears at once, on the caller's thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (connection != this) return; // disposed meanwhile
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the system later reconnects, onServiceConnected runs again and calls the
                // setup listener a second time.
                service = null;
            }
        };
        // The explicit package limits the bind to the store app; service intents without a package
        // are refused on recent Android versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    private IabResult checkBillingSupported() {
        if (service == null) {
            return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
            Log.d(TAG, "isBillingSupported: " + response);
            // Any nonzero store answer is passed through unchanged and leaves setupDone false.
            if (response != 0) return new IabResult(response, "Billing v3 not supported");
            setupDone = true;
            return new IabResult(0, "Setup successful");
        } catch (RemoteException e) {
            Log.e(TAG, "isBillingSupported failed", e);
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up billing");
        }
    }

    /**
     * The store is queried right here on the calling thread; only the listener call is posted to
     * the main looper, and asyncInProgress stays true until that posted block runs.
     */
    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        checkReady("queryInventory");
        asyncInProgress = true;
        // The inventory goes to the listener even on failure: if the second page fails, the first
        // page's verified purchases are still in it.
        final Inventory inventory = new Inventory();
        IabResult queried;
        try {
            queried = queryPurchases(inventory);
        } catch (RemoteException e) {
            Log.e(TAG, "getPurchases failed", e);
            queried = new IabResult(REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
        }
        final IabResult result = queried;
        mainHandler.post(() -> {
            asyncInProgress = false;
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    /**
     * Pages through owned items by continuation token: a first reply with two purchases and a
     * token, then a reply without one, makes two calls and adds both purchases if they verify.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException {
        String token = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, token);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) return new IabResult(response, "Error refreshing inventory");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) return new IabResult(BAD_RESPONSE, "Bad inventory response");
            // Pairs run up to the shorter list, so a surplus entry in either list is ignored.
            for (int i = 0; i < data.size() && i < signatures.size(); i++) {
                addIfVerified(inventory, data.get(i), signatures.get(i));
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
        return new IabResult(0, "Inventory refresh successful");
    }

    /**
     * A bad signature or unparsable JSON only drops that one purchase; the query still reports
     * success.
     */
    private void addIfVerified(Inventory inventory, String json, String signature) {
        if (!verify(publicKey, json, signature)) {
            Log.e(TAG, "Purchase signature verification failed, skipped: " + json);
            return;
        }
        try {
            inventory.addPurchase(new Purchase(ITEM_TYPE, json));
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase JSON, skipped: " + json, e);
        }
    }

    /**
     * State changes only after the store returns a buy intent, so a refused request leaves the
     * helper ready for another call.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws BillingException {
        checkReady("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                failPurchase(listener, response, "Unable to buy item");
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            asyncInProgress = true;
            // The store's result comes back to act's onActivityResult under requestCode, which
            // must then call handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Could not send buy intent", e);
            // Cleared before the listener runs, so the listener may start a new operation at once.
            endPurchase();
            failPurchase(listener, SEND_INTENT_FAILED, "Failed to send buy intent");
        } catch (RemoteException e) {
            Log.e(TAG, "getBuyIntent failed", e);
            // This can only come from getBuyIntent, before any state was set, so nothing needs
            // clearing.
            failPurchase(listener, REMOTE_EXCEPTION, "RemoteException while buying");
        }
    }

    /**
     * Returns false for results that are not the pending purchase, so the caller handles those
     * itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFinishedListener listener = purchaseListener;
        if (listener == null || requestCode != purchaseRequestCode) return false;
        // Cleared before any listener call, so the listener may start another operation.
        endPurchase();
        if (data == null) {
            failPurchase(listener, BAD_RESPONSE, "Null data in purchase result");
            return true;
        }
        // A missing RESPONSE_CODE reads as 0: RESULT_OK with no code counts as success and moves
        // on to signature checking.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_OK && response == 0) {
            deliverPurchase(listener, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling always reports 1, whatever code the intent carried.
            failPurchase(listener, 1, "User canceled");
        } else {
            // RESULT_OK with code 7 fails with 7; any other result code together with code 0 fails
            // with UNKNOWN_RESPONSE, -1006.
            failPurchase(listener, response != 0 ? response : UNKNOWN_RESPONSE, "Purchase failed");
        }
        return true;
    }

    /**
     * The signature is checked before parsing, so a null json or signature fails as
     * VERIFICATION_FAILED.
     */
    private void deliverPurchase(PurchaseFinishedListener listener, String json, String signature) {
        if (!verify(publicKey, json, signature)) {
            failPurchase(listener, VERIFICATION_FAILED, "Signature verification failed");
            return;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE, json);
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase JSON", e);
            failPurchase(listener, BAD_RESPONSE, "Bad purchase JSON");
            return;
        }
        listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
    }

    private static void failPurchase(PurchaseFinishedListener listener, int response, String message) {
        Log.d(TAG, "Purchase failed: " + message + " (" + response + ")");
        listener.onPurchaseFinished(new IabResult(response, message), null);
    }

    /**
     * Clearing connection makes a late onServiceConnected return early; a second call finds bound
     * false and only resets the fields again.
     */
    public void dispose() {
        if (bound && connection != null) context.unbindService(connection);
        bound = false;
        connection = null;
        service = null;
        setupDone = false;
        endPurchase();
    }

    private void checkReady(String operation) throws BillingException {
        if (!setupDone) throw new BillingException("Billing not set up, cannot " + operation);
        if (asyncInProgress) throw new BillingException("Another async operation is running, cannot " + operation);
        Log.d(TAG, "Starting " + operation);
    }

    private void endPurchase() {
        purchaseListener = null;
        asyncInProgress = false;
    }

    /** True only for a valid SHA1withRSA signature (Base64) of json under the Base64 X.509 RSA key. */
    static boolean verify(String base64PublicKey, String json, String signature) {
        // Null or empty input returns false without any key or signature work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any error, such as bad Base64 or a malformed key, becomes false rather than reaching
            // the caller.
            Log.e(TAG, "Signature verification error", e);
            return false;
        }
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * purchase is null exactly when result is a failure.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }
}
