/*
 * Shows the settings screen, where the user sets the soft-boost switch, the notification mode and
 * the maximum boost level, opens support conversations and restores an earlier purchase. Every
 * choice is written straight into the SessionManager preferences under string keys, and other
 * screens can read those keys. Tapping restore purchase starts two billing paths that run side by
 * side. The BillingClient path stores the lifetime pass price as "passPrice". The BillingHelper
 * path queries past purchases and sets "premiumpass" when it finds the lifetime pass. The
 * unread-message listener is registered in onResume and removed in onPause, so the count only
 * updates while the screen is in front.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

import evbetra.app.speakerlouder90.billing2.BillingHelper
import evbetra.app.speakerlouder90.billing2.IabResult
import evbetra.app.speakerlouder90.billing2.Inventory
import evbetra.app.speakerlouder90.utils.AppHelper
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

import java.util.ArrayList

/**
 * Views are bound once in onCreate and read later by the listeners; billingHelper and
 * billingClient stay null until the user taps restore purchase.
 */
class SettingActivity : AppCompatActivity() {

    private var rlNotification: RelativeLayout? = null
    private var rlSoftBoost: RelativeLayout? = null
    private var rlMaxBoost: RelativeLayout? = null
    private var rlContactSupport: RelativeLayout? = null
    private var rlRestorePurchase: RelativeLayout? = null
    private var switchSoftBoost: Switch? = null
    private var tvMaxVolume: TextView? = null
    private var tvMsgCount: TextView? = null
    private var ivBack: ImageView? = null
    private var adView: AdView? = null
    private lateinit var sessionManager: SessionManager
    private var billingReady = false
    private var billingHelper: BillingHelper? = null
    private var billingClient: BillingClient? = null
    /**
     * Holds the price text of the last SKU read by SkuDetailsCallback, with any comma already
     * turned into a dot.
     */
    private var price: String? = null
    private val tag = "SettingActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ad SDKs are initialised here, before setupListeners calls setupAds and loads the
        // banner.
        setContentView(R.layout.activity_setting)
        MobileAds.initialize(this) { }
        AudienceNetworkAds.initialize(this)
        sessionManager = SessionManager.getInstance(this, "app_session")

        AppHelper.getInstance().requestIntercomPermission(this, true, false)
        // Listeners are attached before the stored switch state is applied at the next steps. So
        // if that state differs from the switch's current state, the change listener fires once,
        // writes the same "shape" value back and logs an event.
        bindViews()
        setupListeners()

        // The stored maximum is a bare number such as "60", which is shown as "60 %".
        val maximumBoost = sessionManager.getString("maximumBoost2") + " %"
        tvMaxVolume?.text = maximumBoost

        switchSoftBoost?.isChecked = sessionManager.getBoolean("shape", true)
        val unreadConversationCount = Intercom.client().unreadConversationCount
        tvMsgCount?.text = unreadConversationCount.toString()
        setCountVisibility(unreadConversationCount, tvMsgCount!!)
    }

    /**
     * Each tap on restore purchase calls this again and builds a new BillingClient and a new
     * BillingHelper, replacing the references held from the previous tap.
     */
    private fun initBilling() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener { _, _ -> }.build()
        // The connection result arrives later in BillingSetupListener, which queries the lifetime
        // pass price.
        billingClient?.startConnection(BillingSetupListener())
        billingHelper = BillingHelper(
            this,
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB"
        )
        // Setup completes asynchronously. Only a successful result leads on to the inventory
        // query, whose answer is handled by inventoryListener.
        billingHelper?.startSetup(object : BillingHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {

                if (!result.isSuccess()) {
                    log("In-app Billing setup failed: $result")
                    if (billingHelper != null) {
                        // The toast is shown only when the helper reports that setup is not done.
                        if (billingHelper?.setupDone != null && !billingHelper!!.setupDone) {
                            Toast.makeText(
                                applicationContext,
                                "Doesn't have google account sign-in?",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                if (result.isSuccess()) {
                    log("In-app Billing is set up OK")
                    if (billingHelper == null) return
                    try {
                        billingReady = true

                        // The query is skipped when setup is not done or when another async helper
                        // operation is still running, so a tap during a pending query does not
                        // start a second one.
                        if (billingHelper != null && billingHelper!!.setupDone && !billingHelper!!.asyncInProgress
                        ) {
                            billingHelper?.queryInventoryAsync(inventoryListener)
                        }
                    } catch (e: BillingHelper.BillingException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    private fun bindViews() {
        adView = findViewById(R.id.adView)
        rlNotification = findViewById(R.id.rl_notification)
        rlRestorePurchase = findViewById(R.id.rl_restore_purchase)
        rlSoftBoost = findViewById(R.id.rl_soft_boost)
        rlMaxBoost = findViewById(R.id.rl_max_boost)
        tvMaxVolume = findViewById(R.id.tv_max_volume)
        switchSoftBoost = findViewById(R.id.switch_soft_boost)
        rlContactSupport = findViewById(R.id.rl_contact_support)
        tvMsgCount = findViewById(R.id.tv_msg_count)
        ivBack = findViewById(R.id.iv_back)
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout when the count is zero.
     */
    private fun setCountVisibility(unreadConversationCount: Int, tvMsgCount: TextView) {
        tvMsgCount.visibility =
            if (unreadConversationCount == 0) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Intercom calls this when the unread count changes; it is live only between onResume and
     * onPause.
     */
    private val unreadListener: UnreadConversationCountListener =
        UnreadConversationCountListener { count ->
            setCountVisibility(count, tvMsgCount!!)
            tvMsgCount?.text = count.toString()

        }

    private fun setupListeners() {
        setupAds()

        ivBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                EventLogger.logEvent(applicationContext, tag, "iv_back", "")
                onBackPressed()
            }
        })

        switchSoftBoost?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                sessionManager.putBoolean("shape", isChecked)
                EventLogger.logEvent(applicationContext, tag, "switch_soft_boost", isChecked.toString())
            }
        })

        rlSoftBoost?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // This flips the switch. The change listener set above then persists the new value
                // under "shape", so this handler does not write it itself.
                switchSoftBoost?.isChecked = switchSoftBoost == null || !switchSoftBoost!!.isChecked
                EventLogger.logEvent(
                    applicationContext,
                    tag,
                    "rl_soft_boost",
                    switchSoftBoost?.isChecked.toString()
                )
            }
        })

        rlNotification?.setOnClickListener(NotificationClickListener())

        rlMaxBoost?.setOnClickListener(MaxBoostClickListener())

        rlRestorePurchase?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                initBilling()
            }
        })

        rlContactSupport?.setOnClickListener(ConversationsClickListener)
    }

    /**
     * "premiumpass" is read only here, when the screen is created, so a purchase restored while
     * the screen is open hides no ad until it is opened again.
     */
    private fun setupAds() {
        if (!sessionManager.getBoolean("premiumpass")) {
            adView?.visibility = View.VISIBLE
            adView?.loadAd(AdRequest.Builder().build())
            adView?.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    log("Ads--- $errorCode")
                    // The banner is hidden when loading fails, so an empty ad area is not left on
                    // screen.
                    adView?.visibility = View.GONE
                    super.onAdFailedToLoad(errorCode)
                }
            })
        }
    }

    /**
     * Exceptions from dispose are only printed. Clearing billingHelper makes inventoryListener
     * return early if its callback arrives after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val helper = billingHelper
        if (helper != null) {
            try {
                helper.dispose()
            } catch (e: BillingHelper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        billingHelper = null
    }


    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()
        // Registration here and removal in onPause are paired, so the listener cannot touch views
        // after the activity leaves the foreground.
        Intercom.client().addUnreadConversationCountListener(unreadListener)
        Intercom.client().handlePushMessage()
    }

    override fun onPause() {
        super.onPause()
        Intercom.client().removeUnreadConversationCountListener(unreadListener)

    }

    // Activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to super only when a helper exists and its handleActivityResult returns
        // false. In every other case, only a log line is written.
        if (billingHelper != null && !billingHelper!!.handleActivityResult(requestCode, resultCode, data)
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        } else log("onActivityResult handled by IAPUtil.")
    }


    /**
     * Receives the result of queryInventoryAsync that was started in initBilling.
     */
    private val inventoryListener = object : BillingHelper.InventoryListener {
        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
            if (billingHelper == null) return
            if (result.isFailure()) {
                log("History $result")
            } else {
                val purchaseList = inventory.allPurchases
                for (i in purchaseList.indices) {
                    val purchase = inventory.allPurchases[i]
                    // A matching purchase sets "premiumpass" and shows a toast. If the list has
                    // purchases but none match this SKU, no message is shown at all.
                    if (purchase.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                        EventLogger.logEvent(
                            applicationContext,
                            tag,
                            "restoredPurchased",
                            "purchased restored"
                        )
                        Toast.makeText(this@SettingActivity, "purchased restored", Toast.LENGTH_SHORT)
                            .show()
                        sessionManager.putBoolean("premiumpass", true)

                    }
                }
                // The "No previous purchases" message appears only when the inventory has no
                // purchases of any kind.
                if (inventory.allPurchases.size == 0) {
                    EventLogger.logEvent(
                        applicationContext,
                        tag,
                        "restoredPurchased",
                        "No previous purchases found."
                    )
                    Toast.makeText(this@SettingActivity, "No previous purchases found.", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * The activity's own launching intent is reused as the result, with "on_back" set to true, so
     * the caller can tell that the screen was left by going back.
     */
    override fun onBackPressed() {
        val returnIntent = intent
        returnIntent.putExtra("on_back", true)
        setResult(Activity.RESULT_OK, returnIntent)
        super.onBackPressed()
    }

    /**
     * Every message is logged at error level, including the success messages. The returned Int is
     * Log.e's return value.
     */
    fun log(message: String?, ex: Exception? = null): Int {
        return Log.e(tag, message, ex)

    }

    /**
     * This is a stateless singleton, so both dialogs share it as their cancel button handler.
     */
    private object DismissCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private inner class NotificationClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // "notification" is stored as a string holding the index of the chosen item: "0" means
            // during active mode and "1" means always.
            val selected = sessionManager.getString("notification").toInt()
            val builder =
                AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.notification_bar))
            builder.setSingleChoiceItems(
                arrayOf("during active mode", "always"),
                selected,
                NotificationChoiceListener()
            )
                .setNegativeButton(this@SettingActivity.getString(android.R.string.cancel), DismissCancelListener)
            val dialog: AlertDialog = builder.create()
            // Touching outside the dialog does not close it, so the user must pick an item or
            // press cancel.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        /**
         * The index of the tapped item is stored directly as the new "notification" value, so the
         * order of the items array must stay in step with what readers of that key expect.
         */
        private inner class NotificationChoiceListener : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                EventLogger.logEvent(applicationContext, tag, "notification", which.toString())
                sessionManager.putString("notification", which.toString())
                dialogInterface.dismiss()
            }
        }
    }


    private inner class MaxBoostClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // This maps the stored percentage to the index of its item. For example, "60" gives 60
            // / 10 - 1 = 5, which is the "60%" item. The stored value is expected to be a multiple
            // of 10 from 10 to 100.
            val boost: Int =
                sessionManager.getString("maximumBoost2").toInt() / 10 - 1
            val builder =
                AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.maximum_allowed_boost))
            val boostPercentage = arrayOf(
                "10%", "20%", "30%", "40%",
                "50%", "60%", "70%", "80%", "90%", "100%"
            )
            builder.setSingleChoiceItems(
                boostPercentage,
                boost,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        val currentBoostValue: Int = sessionManager.getInt("boostVAlue")
                        val max: String
                        // Strip the trailing '%' from the chosen label
                        if (boostPercentage[which].length > 3) {
                            max = boostPercentage[which].substring(0, 3)
                            sessionManager.putString(
                                "maximumBoost2",
                                max
                            )

                            // The current boost is capped at half of the new maximum. For example,
                            // choosing 60% makes the cap 30, so a stored "boostVAlue" of 45
                            // becomes 30, while a value of 20 stays as it is.
                            if (max.toInt() / 2 < currentBoostValue) {
                                sessionManager.putInt(
                                    "boostVAlue",
                                    max.toInt() / 2
                                )
                            }
                        } else {
                            max = boostPercentage[which].substring(0, 2)
                            sessionManager.putString("maximumBoost2", max)
                            if (max.toInt() / 2 < currentBoostValue) {
                                sessionManager.putInt("boostVAlue", max.toInt() / 2)
                            }

                        }
                        dialogInterface.dismiss()
                        // The label is refreshed from the stored value after it is saved, using
                        // the same format as in onCreate.
                        val maximumBoost2: String = sessionManager.getString("maximumBoost2") + " %"
                        tvMaxVolume?.text = maximumBoost2
                    }
                })
                .setNegativeButton(this@SettingActivity.getString(android.R.string.cancel), DismissCancelListener)

            val dialog: AlertDialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            // The listener is attached after show but runs on dismissal. It logs whatever maximum
            // is stored at that moment, which is the new value after a choice and the old value
            // after cancel.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface) {
                    EventLogger.logEvent(
                        applicationContext, tag,
                        "maxium_boost",
                        sessionManager.getString("maximumBoost2")
                    )
                }
            })
        }

    }

    /**
     * Connection callbacks for the BillingClient that was created in initBilling.
     */
    private inner class BillingSetupListener : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            log("" + billingResult.toString())
            // Only OK goes on to query the lifetime pass details; any other value is only logged.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                log("onBillingSetupFinished() response: " + billingResult.responseCode)
                val skuList: MutableList<String> =
                    ArrayList()
                skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                val params = SkuDetailsParams.newBuilder()
                // The query asks for details of this single in-app product, and the answer goes to
                // SkuDetailsCallback.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                billingClient?.querySkuDetailsAsync(
                    params.build(),
                    SkuDetailsCallback()
                )
            } else {
                log("onBillingSetupFinished() error code: " + billingResult.responseCode)
            }
        }

        /**
         * A disconnect is ignored; the connection is tried again only when the user taps restore
         * purchase.
         */
        override fun onBillingServiceDisconnected() {}

        private inner class SkuDetailsCallback : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: List<SkuDetails>?
            ) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        log("Sku_Detail " + skuDetails.price)
                        price = skuDetails.price
                        // A decimal comma in the price becomes a dot, so "1,99 €" is stored as
                        // "1.99 €". If several details are returned, the last one written wins.
                        if (price != null && price!!.contains(",")) price = price!!.replace(",", ".")
                        sessionManager.putString("passPrice", price ?: "")
                    }
                }
            }
        }
    }

    /**
     * This holds no reference to the activity, so it can be a plain singleton that only opens the
     * conversation list.
     */
    object ConversationsClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            Intercom.client().displayConversationsList()
        }
    }

}
