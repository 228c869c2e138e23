/*
 * Hosts the main screen. onCreate sets up audio, session storage, ads and billing, then adds two
 * boost fragments to one container and shows exactly one of them, chosen by the stored is_basic
 * flag. changeAppStyle later swaps the visible fragment, and the hardware volume keys are handled
 * here so the music stream and both fragments stay in step. onResume either calls updateService or
 * binds to the running service and messages it; the Messenger arrives through the
 * ServiceConnection callbacks and decides whether onDestroy unbinds. initServices must run before
 * any method that reads the lateinit fields.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.audio.syncVolumeKnob
import evbetra.app.speakerlouder90.billing.AdConfig
import evbetra.app.speakerlouder90.billing.BillingHelper as PremiumHelper
import evbetra.app.speakerlouder90.billing.bindService
import evbetra.app.speakerlouder90.billing.isServiceRunning
import evbetra.app.speakerlouder90.billing.sendMessage
import evbetra.app.speakerlouder90.billing.updateNotification
import evbetra.app.speakerlouder90.billing.updateService
import evbetra.app.speakerlouder90.billing2.BillingHelper
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.boost.SimpleBoostFragment
import evbetra.app.speakerlouder90.utils.AppHelper
import evbetra.app.speakerlouder90.utils.DebugFlags
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : AppCompatActivity(),
        ServiceConnection {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onResume binds only while it
     * is null, and onDestroy unbinds only while it is not.
     */
    var messenger: Messenger? = null
    /**
     * These lateinit fields are assigned in initServices; reading any of them before onCreate
     * reaches that call throws UninitializedPropertyAccessException.
     */
    lateinit var settings: EqualizerManager
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController
    lateinit var sessionManager: SessionManager
    lateinit var mediaSessionManager: MediaSessionManager
    private lateinit var am: AudioManager

    var adView: AdView? = null
        private set
    private var appStyleButton: Button? = null
    var contactSupportIcon: ImageView? = null
        private set
    var optionsIcon: ImageView? = null
        private set

    /**
     * When non-null it gets the first chance at each activity result and is disposed in onDestroy.
     */
    var iapUtil: BillingHelper? = null
    var billingClient: com.android.billingclient.api.BillingClient? = null
    var isReady = false
    var passPrice: String? = null
    var rewardedAd: com.google.android.gms.ads.rewarded.RewardedAd? = null
    var versionCode: Int = 0
        private set

    var dateFormat: SimpleDateFormat? = null
        private set

    var showcase: MaterialShowcaseSequence? = null
        private set

    /**
     * Both fragment instances last as long as the activity; onCreate adds them once, and
     * changeAppStyle and onKeyDown read their state directly.
     */
    val basicFragment: SimpleBoostFragment = SimpleBoostFragment()
    val advanceFragment: AdvanceBoostFragment = AdvanceBoostFragment()
    private val helper = AppHelper.getInstance();
    /**
     * Lets onStart skip its refresh on the first start, because onCreate has already refreshed.
     * onActivityResult can set it back to true from the on_back extra.
     */
    private var isFirstStart: Boolean = true

    val tag = "MainActivity"

    /**
     * Both arguments default to null, and the method returns whatever Log.e returns.
     */
    fun logError(msg: String? = null, e: Exception? = null): Int {
        return Log.e(tag, msg, e)
    }

    /**
     * For example, mask 3 logs with neither msg nor e, while mask 0 passes both through; marker is
     * never read.
     */
    companion object {
        // Default-argument bridge for Java callers: bit 0 of mask omits msg, bit 1 omits e.
        @JvmStatic
        fun logMessage(activity: MainActivity, msg: String?, e: Exception?, mask: Int, marker: Any?): Int =
            activity.logError(if (mask and 1 != 0) null else msg, if (mask and 2 != 0) null else e)
    }

    /**
     * Runs on every onCreate. volume_state, count and eq_state are overwritten each time, while
     * maximumBoost2 and notification are written only when their stored string is empty, so
     * non-empty values kept from earlier runs survive.
     */
    private fun initDefaults() {
        sessionManager.putBoolean("volume_state", true)
        sessionManager.putInt("count", 0)
        if (sessionManager.getString("maximumBoost2") == "")
            sessionManager.putString("maximumBoost2", "100")
        if (sessionManager.getString("notification") == "")
            sessionManager.putString("notification", "1")
        // A stored premiumpass of true re-applies the pass through PremiumHelper on every launch.
        if (sessionManager.getBoolean("premiumpass"))
            PremiumHelper.enablePremiumPass(this, "1")
        DebugFlags.setDefaultsLoaded(true)
        sessionManager.putBoolean("eq_state", true)
    }

    /**
     * On API 28 and later, longVersionCode is read and narrowed with toInt, which keeps its low 32
     * bits; older releases read the int versionCode field.
     */
    private fun loadVersionCode() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionCode = if (Build.VERSION.SDK_INT >= 28)
            packageInfo.longVersionCode.toInt()
        else
            packageInfo.versionCode
    }

    /**
     * Must run after setContentView, otherwise findViewById finds no views and these fields stay
     * null.
     */
    private fun bindViews() {
        adView = findViewById(R.id.adView)
        appStyleButton = findViewById(R.id.bt_app_style)
        contactSupportIcon = findViewById(R.id.iv_contact_support)
        optionsIcon = findViewById(R.id.iv_options)
    }

    /**
     * Shows the tutorial tips
     */
    private fun showShowcase() {
        // Builds a one-item tip sequence aimed at the style button and stores it in showcase. The
        // rectangle takes the button's current width and height, and the !! throws if
        // appStyleButton is null.
        val config = ShowcaseConfig()
        config.setDelay(200)
        val showcaseSequence = MaterialShowcaseSequence(this, "SHOWCASE_ID_22")
        showcase = showcaseSequence
        showcaseSequence.setConfig(config)

        val builder = MaterialShowcaseView.Builder(this)
        builder.setTarget(appStyleButton)
        builder.setDismissText("NEXT")
        builder.setContentText("Switch between Basic and Advance version")
        builder.setShape(RectangleShape(appStyleButton!!.width, appStyleButton!!.height))
        showcaseSequence.addSequenceItem(builder.build())
    }

    /**
     * Order matters: sessionManager must exist before VolumeController and BoostController receive
     * it, and settings gets its effects initialized before BoostController takes it.
     */
    private fun initServices() {
        // Makes the hardware volume keys act on the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaSessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        sessionManager = SessionManager.getInstance(this, "app_session")
        settings = EqualizerManager.companion.getInstance()
        settings.initEffects(true)
        systemVol = VolumeController.companion.getInstance(am, sessionManager)
        systemBoost = BoostController.companion.getInstance(settings, sessionManager)

        DebugFlags.setVolumeChanged(true)
        dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        val instanceId = FirebaseInstanceId.getInstance()
        // Only failures of this request are acted on, by the warning logged in InstanceIdListener.
        instanceId.instanceId.addOnCompleteListener(InstanceIdListener)
    }

    /**
     * If basic is hidden, it is shown and is_basic is stored as true. Otherwise, if advanced is
     * hidden, it is shown and is_basic is stored as false. If neither is hidden, nothing is
     * committed. The button label names the other style, so it reads advance while basic is
     * visible.
     */
    fun changeAppStyle(v: View) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        if (basicFragment.isHidden()) {
            helper.refresh(this, true, false)
            sessionManager.putBoolean("is_basic", true)
            appStyleButton?.text = resources.getString(R.string.advance)
            ft.show(basicFragment)
            ft.hide(advanceFragment)
            ft.commit()
        } else if (advanceFragment.isHidden()) {
            helper.refresh(this, true, false)
            sessionManager.putBoolean("is_basic", false)
            appStyleButton?.text = resources.getString(R.string.basic)
            ft.hide(basicFragment)
            ft.show(advanceFragment)
            ft.commit()
        }
    }

    fun closeTip(v: View) {
        // GONE also removes the tip's space from the layout.
        findViewById<ScrollView>(R.id.tipScrollView).visibility = View.GONE
    }

    fun fabContactSupport(v: View) {
        Intercom.client().displayConversationsList()
    }

    fun optionsClick(v: View) {
        // Request code 11 comes back through onActivityResult, where an OK result carrying the
        // on_back extra sets isFirstStart.
        startActivityForResult(
                Intent(this, SettingActivity::class.java),
                11
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        logError("onCreate")
        EventLogger.log(this, tag, "onCreate", "1")
        bindViews()
        // The initialization listener has an empty body, so nothing here waits on or reacts to ad
        // SDK readiness.
        MobileAds.initialize(this, initializationListener)
        AudienceNetworkAds.initialize(this)
        // initServices must come before initDefaults and helper.refresh, since both use state that
        // initServices creates, sessionManager among it.
        initServices()
        initDefaults()
        loadVersionCode()
        helper.refresh(this, false, true)
        showShowcase()


        // Both fragments are added to R.id.frame and exactly one is shown. With no stored is_basic
        // the advanced view is the default. Fragments restored after a recreation are removed, so
        // this pair is the only one.
        val ft = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach { ft.remove(it) }
        ft.add(R.id.frame, basicFragment, basicFragment.javaClass.name)
        ft.add(R.id.frame, advanceFragment, advanceFragment.javaClass.name)
        if (sessionManager.getBoolean("is_basic", false)) {
            appStyleButton?.text = resources.getString(R.string.advance)
            ft.show(basicFragment)
            ft.hide(advanceFragment)
        } else {
            appStyleButton?.text = resources.getString(R.string.basic)
            ft.show(advanceFragment)
            ft.hide(basicFragment)
        }
        ft.commit()
        m.a.a.a.b(this)

        // AdConfig.setup also runs in onResume whenever pass_type is false, so it can run twice
        // during a first launch.
        AdConfig.setup(this)
    }

    override fun onDestroy() {
        // Resets count to 0, matching the value initDefaults writes on creation.
        sessionManager.putInt("count", 0)
        super.onDestroy()
        if (iapUtil != null) {
            // BillingException and IllegalArgumentException from dispose are printed rather than
            // rethrown, so the rest of onDestroy, including unbinding, still runs.
            try {
                iapUtil!!.dispose()
            } catch (e: BillingHelper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // A service bound on resume would otherwise keep this destroyed activity.
        messenger?.let { unbindService(this) }
        iapUtil = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only volume up and down are consumed. If volume_state is false, the advanced fragment's
        // volume-on control is clicked first; then the music stream moves one step, and the system
        // volume panel appears only while basicFragment.isReady is false.
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                run {
                    if (!sessionManager.getBoolean("volume_state")) {
                        advanceFragment.volumeOnText?.performClick()
                    }
                    am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            (if (!basicFragment.isReady) AudioManager.FLAG_SHOW_UI else 0)
                    )
                }

            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                run {
                    if (!sessionManager.getBoolean("volume_state")) {
                        advanceFragment.volumeOnText?.performClick()
                    }
                    am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            (if (!basicFragment.isReady) AudioManager.FLAG_SHOW_UI else 0)
                    )
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        // Reached only for the two volume keys, because every other key returns early through
        // super.onKeyDown. Both fragments then resync from the new system volume.
        DebugFlags.setVolumeChanged(true)
        basicFragment.syncVolumeFromSystem()
        syncVolumeKnob(advanceFragment)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Billing and ads are refreshed on every resume, not only the first.
        PremiumHelper.initBilling(this)
        AdConfig.resume(this)

        // A true pass_type checks the stored pass; otherwise ads are set up again.
        if (sessionManager.getBoolean("pass_type"))
            DebugFlags.checkPass(sessionManager)
        else
            AdConfig.setup(this)

        if (!isServiceRunning(this)) {
            EventLogger.log(this, tag, "onResume", "UpdateService ${settings.isBoosted()}")
            updateService(this, settings.isBoosted())
        } else {
            EventLogger.log(this, tag, "onResume", "sendMessage")
            // Binds only when no Messenger is held yet, so repeated resumes don't create extra
            // bindings before sending message 2 and refreshing the notification.
            if (messenger == null) bindService(this)
            sendMessage(this, 2, 0, 0)
            updateNotification(this)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        logError("connected")
        // The binder is wrapped once per connection; the field goes back to null in
        // onServiceDisconnected.
        messenger = Messenger(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected")
        messenger = null
    }

    override fun onStart() {
        super.onStart()
        // The first start skips the refresh because onCreate already called helper.refresh; later
        // starts refresh with both flags false.
        if (!isFirstStart) {
            helper.refresh(this, false, false)
        }
        isFirstStart = false
        // support_dialog is stored before the dialog is shown, so the dialog appears once for as
        // long as the stored flag remains true.
        if (!sessionManager.getBoolean("support_dialog")) {
            sessionManager.putBoolean("support_dialog", true)
            DebugFlags.showSupportDialog(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // iapUtil handles the result first; if it is null or returns false, the superclass
        // receives it instead.
        if (iapUtil == null || !iapUtil!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
        else
            logError("onActivityResult handled by IAPUtil.")
        // Runs whether or not iapUtil handled the result. With on_back true (also the default),
        // isFirstStart becomes true, so the next onStart skips its refresh; with false, it
        // refreshes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            isFirstStart = data.getBooleanExtra("on_back", true)
        }
    }
}

/**
 * Passed to MobileAds.initialize in onCreate; its body is empty, so initialization completion
 * triggers nothing.
 */
private val initializationListener = OnInitializationCompleteListener {
}
