/*
 * Drives two SeekBars, one for the system volume and one for a boost level. It keeps them, their
 * percentage labels and four marker lines in step with the VolumeController, BoostController and
 * EqualizerManager shared by MainActivity. onCreateView binds the views first and then wires the
 * controls. onResume and onHiddenChanged pull the current boost and volume back from the
 * controllers and SessionManager, and place the markers after a 200 ms delay. Every boost change
 * goes through setBoostLevel, and user changes are forwarded to the running service or passed to
 * updateService.
 */
package evbetra.app.speakerlouder90.boost

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.billing.BillingHelper
import evbetra.app.speakerlouder90.billing.bindService
import evbetra.app.speakerlouder90.billing.isServiceRunning
import evbetra.app.speakerlouder90.billing.reloadSettings
import evbetra.app.speakerlouder90.billing.sendMessage
import evbetra.app.speakerlouder90.billing.updateNotification
import evbetra.app.speakerlouder90.billing.updateService
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlin.math.roundToInt

/**
 * Fragment that manages the boost and the system volume.
 */
class SimpleBoostFragment : Fragment() {

    // Controllers for the system volume and boost
    private lateinit var systemVol: VolumeController
    private lateinit var systemBoost: BoostController
    
    /**
     * Caps every boost change at half of the stored maximumBoost2 value before applying it.
     * Example: maximumBoost2 "60" gives a limit of 30, so a drag to 40 calls setBoostLevel(30).
     * That sets the bar's progress and re-enters this method with 30 and fromUser false, where
     * nothing is capped and the service is not called. Only user changes set booster_state to
     * true.
     */
    private val boostListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            showAllMarkers();
            positionMarkers(seekBar, progress);
            if (fromUser) {
                if (!sessionManager.getBoolean("booster_state")) {
                    sessionManager.putBoolean("booster_state", true);
                }
            }
            val max = sessionManager.getString("maximumBoost2").toInt();

            val boostLimit = max / 2;
            if (progress > boostLimit) {
                setBoostLevel(boostLimit)
            } else {
                setBoostLevel(progress)
            }
            EventLogger.logEvent(this@SimpleBoostFragment.activity, logTag, "boost_progress",boostBar.progress.toString())
            // While the service runs, this binds if MainActivity has no messenger yet, sends a
            // message and refreshes the notification. Otherwise a user change goes to
            // updateService with the current isBoosted state.
            if (fromUser && isServiceRunning(activity as MainActivity)) {
                if ((activity as MainActivity).messenger == null) {
                    bindService(activity as MainActivity)
                }
                sendMessage(activity as MainActivity, 2, 0, 0)

                updateNotification(activity as MainActivity);
            } else {
                if (fromUser) {
                    updateService(activity as MainActivity, settings.isBoosted())
                }
            }

        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }
    }

    /**
     * Readable from outside but set only here. It is assigned in bindViews and hidden in onResume
     * when premiumpass is true.
     */
    var removeAdsButton: Button? = null
        private set
    private var mainLayout:ConstraintLayout ?= null

    internal lateinit var sessionManager: SessionManager
    private var stopButton: Button? = null

    /**
     * Marker lines over the boost bar. They are internal so StopRunnable can make them visible.
     */
    internal var marker1: View? = null
    internal var marker2: View? = null
    internal var marker3: View? = null
    internal var marker4: View? = null

    internal lateinit var settings: EqualizerManager
    private var volumeBar: SeekBar? = null
    private lateinit var boostBar: SeekBar
    private var boostValue: TextView? = null
    private var volumeValue: TextView? = null
    /**
     * Starts true and is set to true again at the end of onResume.
     */
    var isReady = true
        private set

    internal val logTag = "SimpleBoostFragment"

    /**
     * Reads the controller's current boost and pushes it to the bar, back to the controller and to
     * the label. Setting the bar can fire boostListener, which then applies the maximumBoost2 cap.
     */
    private fun refreshBoost() {
        val boost = systemBoost.getBoost()
        setBoostLevel(boost)
        setBoostLabel(boost)
    }

    private fun setBoostLabel(value: Int) {
        // Shows the value as a rounded percentage of 50: 25 shows 50, 33 shows 66 and 60 shows
        // 120.
        val percent = (value.toFloat() / 50 * 100).roundToInt()
        boostValue?.text = percent.toString()
    }

    private fun setVolumeLabel(value: Int) {
        // Uses the same percentage of 50 as the boost label, so a volume level of 15 shows 30.
        val percent = (value.toFloat() / 50 * 100).roundToInt()
        volumeValue?.text = percent.toString()
    }

    /**
     * A user drag while volume_state is false first unmutes and records volume_state as true.
     * Every change, including the one set by syncVolumeFromSystem, is applied to the system volume
     * and the label.
     */
    private fun setupVolumeBar() {
        volumeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    if (!sessionManager.getBoolean("volume_state")) {
                        systemVol.setMuted(false)
                        sessionManager.putBoolean("volume_state", true)
                    }
                }
                systemVol.setVolumeLevel(progress)
                setVolumeLabel(progress)
                EventLogger.logEvent(this@SimpleBoostFragment.activity, logTag, "volume_progress",progress.toString())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Resets the boost whenever warnedLastVersion differs from the activity's versionCode.
     * resetBoostWithWarning then stores that versionCode, so later resumes skip the reset.
     */
    private fun checkVersionWarning() {
        val warnedLastVersion = sessionManager.getInt("warnedLastVersion", 0)
        if (warnedLastVersion != (activity as MainActivity).versionCode) {
            resetBoostWithWarning()
        }
    }

    /**
     * Zeroes the boost in the settings object, the session and the bar, which fires boostListener
     * with fromUser false. It then asks for the settings to be reloaded before recording the
     * version.
     */
    private fun resetBoostWithWarning() {
        settings.boostValue = 0
        sessionManager.putInt("boost2", 0)
        boostBar.progress = 0
        reloadSettings(activity as MainActivity)
        sessionManager.putInt("warnedLastVersion", (activity as MainActivity).versionCode)

        logError("Warning")
    }

    /**
     * Runs StopRunnable directly inside the click callback instead of posting it.
     */
    private inner class StopClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            StopRunnable(this@SimpleBoostFragment).run()
        }
    }

    /**
     * Positions all markers (the coloured lines) on the SeekBar for the progress.
     */
    private fun positionMarkers(seekBar: SeekBar, progress: Int) {
        updateMarker1(seekBar, progress)
        updateMarker2(seekBar, progress)
        updateMarker3(seekBar, progress)
        updateMarker4(seekBar, progress)
    }

    /**
     * Must run before initControls, which uses the lateinit boostBar.
     */
    private fun bindViews(view: View) {
        EventLogger.logEvent(context, logTag, "onCreate", "1");

        stopButton = view.findViewById(R.id.btn_stop)
        removeAdsButton = view.findViewById(R.id.btn_removeAds)
        mainLayout = view.findViewById(R.id.cl_main)
        marker1 = view.findViewById(R.id.vl)
        marker2 = view.findViewById(R.id.vl2)
        marker3 = view.findViewById(R.id.vl3)
        marker4 = view.findViewById(R.id.vl4)
        boostBar =view.findViewById(R.id.boost)
        volumeBar = view.findViewById(R.id.vol)
        boostValue = view.findViewById(R.id.boost_value)
        volumeValue = view.findViewById(R.id.vol_value)
    }

    /**
     * Takes the controllers shared through MainActivity, so the fragment must be attached to that
     * activity. sessionManager is assigned here and is read by the code that follows in
     * onCreateView.
     */
    private fun initControls() {

        sessionManager = SessionManager.getInstance(context!!, "app_session")

        settings = (activity as MainActivity).settings
        systemVol = (activity as MainActivity).systemVol
        systemBoost = (activity as MainActivity).systemBoost

        // Adds 2 to each bar's progress before their listeners are attached, so no listener sees
        // this change.
        volumeBar?.incrementProgressBy(2)
        boostBar.incrementProgressBy(2)
        setupVolumeBar()
        boostBar.setOnSeekBarChangeListener(boostListener)
    }

    internal fun logError(message: String, e: Exception? = null) = Log.e(logTag, message, e)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_simple_boost, container, false)
        bindViews(view)
        initControls()
        logError("onCreate Premium pass status " + sessionManager.getBoolean("premiumpass"))

        removeAdsButton?.setOnClickListener(object:View.OnClickListener {

            override fun onClick(v: View) {
                BillingHelper.showPremiumPopup(activity as MainActivity)
            }
        })

        stopButton?.setOnClickListener(StopClickListener())
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Places the markers after 200 ms. It uses the progress stored under boostVAlue in the
            // session, not the bar's progress.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    showAllMarkers()
                    positionMarkers(boostBar, sessionManager.getInt("boostVAlue",0))
                }
            }, 200)
            syncVolumeFromSystem()

            // Sync the mute state
            if (!sessionManager.getBoolean("volume_state")) {
                // Mutes again when the saved volume_state is false. The volume listener undoes
                // this on the next user drag.
                systemVol.setMuted(true)
            }

            // Sync the boost
            refreshBoost()
        }
    }

    override fun onResume() {
        super.onResume()
        checkVersionWarning()
        logError("resume Premium pass status " + sessionManager.getBoolean("premiumpass"))

        // premiumpass controls whether the ad and the remove-ads button are shown. Both are shown
        // when the key is missing.
        if (sessionManager.getBoolean("premiumpass", false)) {

            (activity as? MainActivity)?.adView?.visibility = View.GONE
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.adView?.visibility = View.VISIBLE

            removeAdsButton?.visibility = View.VISIBLE
        }

        // Boost is refreshed from the controller before settings.loadSettings runs, so the bar
        // follows the controller rather than the session.
        refreshBoost()
        // Sync the equalizer settings from SessionManager
        settings.loadSettings(sessionManager)
        logError("loaded boost = " + settings.boostValue)

        syncVolumeFromSystem()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                showAllMarkers()
                positionMarkers(boostBar, sessionManager.getInt("boostVAlue",0))
            }
        }, 200)
        isReady = true;
    }

    /**
     * Syncs the volume bar with Android's system volume
     */
    fun syncVolumeFromSystem() {
        val systemVolume = systemVol.getVolumeLevel()
        volumeBar?.progress = systemVolume
        setVolumeLabel(systemVolume)
    }

    /**
     * The single path for applying a boost: it updates the bar, the controller and the label.
     * Setting the bar can fire boostListener, which may call back here with the capped value.
     */
    fun setBoostLevel(boost: Int) {
        boostBar.progress =boost
        systemBoost.setBoost(boost)
        setBoostLabel(boost)
    }

    private fun updateMarker1(seekBar: SeekBar, progress: Int) {

        // Hides the first marker while progress is within 8..10; otherwise places it at step 10 of
        // the bar's max. Example: width 600 and thumbOffset 20 give a track of 560. With max 50,
        // left is 560*10/50 = 112 in integer math, so x is seekBar.x + 112 + 10.
        if(8 <= progress && 10 >=progress){
            marker1?.visibility =View.GONE
        }else
            {
            val width = seekBar.width - seekBar.thumbOffset * 2 // Track width without the thumb offsets
            val left = width * 10 / seekBar.max
            marker1?.visibility = View.VISIBLE;
            marker1?.x = seekBar.x + left + seekBar.thumbOffset / 2
            marker1?.minimumHeight =seekBar.minimumHeight     ;
        }
    }

    private fun updateMarker2(seekBar: SeekBar, progress: Int) {
        // Follows the same scheme as marker1, hidden for 18..20 and placed at step 20.
        if(18 <= progress && 20 >=progress){
            marker2?.visibility =View.GONE
        }else{
            val width = seekBar.width - seekBar.thumbOffset * 2 // Track width without the thumb offsets
            val left = width * 20 / seekBar.max
            marker2?.visibility = View.VISIBLE;
            marker2?.x = seekBar.x + left + seekBar.thumbOffset / 2
            marker2?.minimumHeight =seekBar.minimumHeight     ;
        }
    }

    private fun updateMarker3(seekBar: SeekBar, progress: Int) {

        // Hidden for 28..30 but placed at step 29.
        if (28 <= progress && 30 >= progress) {
            marker3?.visibility = View.GONE
        } else {
            val width =
                seekBar.width - seekBar.thumbOffset * 2 // Track width without the thumb offsets
            val left = width * 29 / seekBar.max
            marker3?.visibility = View.VISIBLE;
            marker3?.x = seekBar.x + left + seekBar.thumbOffset / 2
            marker3?.minimumHeight = seekBar.minimumHeight;
        }
    }
    private fun updateMarker4(seekBar: SeekBar, progress: Int) {

        // Hidden for 38..40 and placed at step 39.
        if(38 <= progress && 40 >=progress){
            marker4?.visibility =View.GONE
        }else {
            val width = seekBar.width - seekBar.thumbOffset * 2 // Track width without the thumb offsets
            val left = width * 39 / seekBar.max
            marker4?.visibility = View.VISIBLE;
            marker4?.x = seekBar.x + left + seekBar.thumbOffset / 2
            marker4?.minimumHeight = seekBar.minimumHeight;
        }
    }

    /**
     * Resets visibility before each positionMarkers pass. That pass then hides only a marker whose
     * window contains the progress.
     */
    private fun showAllMarkers() {
        marker1?.visibility =View.VISIBLE
        marker2?.visibility =View.VISIBLE
        marker3?.visibility =View.VISIBLE
        marker4?.visibility =View.VISIBLE
    }

}
