/*
 * A screen that lets the user set system volume, a loudness boost and a five-band equalizer, and
 * control whatever media session is active. onCreateView binds the views, takes the shared
 * controllers from MainActivity and attaches listeners. Those listeners write on/off flags and
 * band levels into SessionManager, then call top-level helper functions that take the fragment
 * itself and read its public fields. onResume and onHiddenChanged re-read the stored state to
 * repaint the knobs, equalizer and play icon. The two knobs report through onKnobValueChanged,
 * told apart by ids 1 and 2.
 */
package evbetra.app.speakerlouder90.boost

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.audio.EqualizerViewsKt.eqRange
import evbetra.app.speakerlouder90.audio.EqualizerViewsKt.eqState
import evbetra.app.speakerlouder90.audio.EqualizerViewsKt.updateEQSeekBar
import evbetra.app.speakerlouder90.audio.EqualizerViewsKt.updateEqState
import evbetra.app.speakerlouder90.audio.EqualizerViewsKt.updateEqText
import evbetra.app.speakerlouder90.audio.connectMediaSession
import evbetra.app.speakerlouder90.audio.refreshBoostService
import evbetra.app.speakerlouder90.audio.syncBoostKnob
import evbetra.app.speakerlouder90.audio.syncVolumeKnob
import evbetra.app.speakerlouder90.audio.updateBoostState
import evbetra.app.speakerlouder90.audio.updateBoostView
import evbetra.app.speakerlouder90.audio.updateState
import evbetra.app.speakerlouder90.audio.updateVolumeState
import evbetra.app.speakerlouder90.audio.updateVolumeView
import evbetra.app.speakerlouder90.billing.BillingHelper
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.EventLogger
import evbetra.app.speakerlouder90.utils.SessionManager
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class AdvanceBoostFragment : Fragment(), AnalogController.OnKnobChangeListener {

    val logTag = "AdvanceBoostFragment"
    /**
     * Stays true until showSetupTutorial has queued and started its sequence, so onResume starts
     * the tutorial only once per fragment instance.
     */
    private var needsSetup = true

    // Controllers and Managers for complex logic
    lateinit var sessionManager: SessionManager
    /**
     * These lateinit controllers are assigned in setupControllers from the hosting MainActivity;
     * reading any of them before onCreateView has run throws UninitializedPropertyAccessException.
     */
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController
    lateinit var setting: EqualizerManager
    /**
     * Both stay null until a media session is connected; each media button checks
     * transportControls and, while it is null, asks connectMediaSession to connect first.
     */
    var mediaController: MediaController? = null
    var transportControls: MediaController.TransportControls? = null
    lateinit var componentsName: ComponentName

    // ---------------- Analog Controls ----------------
    var volumeKnob: AnalogController? = null
    /**
     * Every view field is null until bindViews runs, and stays null if its id is missing from the
     * inflated layout, so all uses go through safe calls; many are public because the helper
     * functions receive this fragment and touch them directly.
     */
    var boosterKnob: AnalogController? = null
    var volumeKnobIcon: ImageView? = null
    var boosterKnobIcon: ImageView? = null
    var volumeText: TextView? = null
    var boosterText: TextView? = null
    var muteStateIcon: ImageView? = null
    var boostStateIcon: ImageView? = null
    private var volumeOffText: TextView? = null
    var volumeOnText: TextView? = null
    private var boosterOffText: TextView? = null
    private var boosterOnText: TextView? = null

    // ---------------- Media Controls ----------------
    private var playPauseIcon: ImageView? = null
    private var forwardIcon: ImageView? = null
    private var backwardIcon: ImageView? = null
    private var songTitleText: TextView? = null
    var removeAdsButton: Button? = null

    // ---------------- Equalizer Controls ----------------
    var eqStateIcon: ImageView? = null
    private var eqOffText: TextView? = null
    private var eqOnText: TextView? = null
    var eqBandText1: TextView? = null
    var eqBandText2: TextView? = null
    var eqBandText3: TextView? = null
    var eqBandText4: TextView? = null
    var eqBandText5: TextView? = null
    var equBand1: VerticalSeekBar? = null
    var equBand2: VerticalSeekBar? = null
    var equBand3: VerticalSeekBar? = null
    var equBand4: VerticalSeekBar? = null
    var equBand5: VerticalSeekBar? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_advance_boost, container, false)

        // The order matters: setupControllers colours and registers the knobs, so the views must
        // already be bound, and the listeners attached afterwards rely on sessionManager being
        // set.
        bindViews(rootView)
        setupControllers()
        setClickListeners()

        return rootView
    }

    private fun bindViews(rootView: View) {
        EventLogger.log(context, logTag, "onCreate", "1")
        volumeKnob = rootView.findViewById(R.id.analog_volume)
        boosterKnob = rootView.findViewById(R.id.analog_booster)
        volumeKnobIcon = rootView.findViewById(R.id.iv_analogue_volume)
        boosterKnobIcon = rootView.findViewById(R.id.iv_analogue_booster)
        volumeText = rootView.findViewById(R.id.tv_volume)
        boosterText = rootView.findViewById(R.id.tv_booster)
        muteStateIcon = rootView.findViewById(R.id.iv_mute_state)
        boostStateIcon = rootView.findViewById(R.id.iv_boost_state)
        volumeOffText = rootView.findViewById(R.id.tv_volume_off)
        volumeOnText = rootView.findViewById(R.id.tv_volume_on)
        boosterOffText = rootView.findViewById(R.id.tv_booster_off)
        boosterOnText = rootView.findViewById(R.id.tv_booster_on)
        playPauseIcon = rootView.findViewById(R.id.iv_play_pause)
        backwardIcon = rootView.findViewById(R.id.iv_bwd)
        forwardIcon = rootView.findViewById(R.id.iv_fwd)
        // A TextView with marquee ellipsizing only scrolls while it is selected, so the title is
        // marked selected as soon as it is found.
        songTitleText = rootView.findViewById<TextView>(R.id.tv_song_title)?.apply { isSelected = true }
        removeAdsButton = rootView.findViewById(R.id.btn_removeAds)
        eqStateIcon = rootView.findViewById(R.id.iv_eq_state)
        eqOffText = rootView.findViewById(R.id.tv_eq_off)
        eqOnText = rootView.findViewById(R.id.tv_eq_on)
        eqBandText1 = rootView.findViewById(R.id.tv_eq_1)
        eqBandText2 = rootView.findViewById(R.id.tv_eq_2)
        eqBandText3 = rootView.findViewById(R.id.tv_eq_3)
        eqBandText4 = rootView.findViewById(R.id.tv_eq_4)
        eqBandText5 = rootView.findViewById(R.id.tv_eq_5)
        equBand1 = rootView.findViewById(R.id.seekBar1)
        equBand2 = rootView.findViewById(R.id.seekBar2)
        equBand3 = rootView.findViewById(R.id.seekBar3)
        equBand4 = rootView.findViewById(R.id.seekBar4)
        equBand5 = rootView.findViewById(R.id.seekBar5)
    }

    private fun setupControllers() {
        // context!! throws if the fragment is not attached; onCreateView runs while it is
        // attached.
        sessionManager = SessionManager.getInstance(context!!, "app_session")
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        setting = (activity as MainActivity).settings

        systemVol =
            (activity as MainActivity).systemVol
        systemBoost =
            ((activity as MainActivity).systemBoost)

        // Resources.getColor(int, Theme) exists only from API 23; older devices fall back to the
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= 23) {
            volumeKnob?.setSelectedColor(
                resources.getColor(
                    R.color.theme_blue,
                    context?.theme
                )
            )
            boosterKnob?.setSelectedColor(
                resources.getColor(
                    R.color.pink,
                    context?.theme
                )
            )
        } else {
            volumeKnob?.setSelectedColor(resources.getColor(R.color.theme_blue))
            boosterKnob?.setSelectedColor(resources.getColor(R.color.pink))
        }

        // The ids registered here are the knobId values that onKnobValueChanged branches on: 1 for
        // volume and 2 for booster.
        volumeKnob?.addKnobListener(this, 1)
        boosterKnob?.addKnobListener(this, 2)
    }

    private fun setClickListeners() {
        volumeOffText?.setOnClickListener {
            // Each toggle passes the current stored state to its helper, for example true when
            // volume is on, and does nothing if the switch is already in the tapped position.
            if (sessionManager.getBoolean("volume_state")) { // Already on, now turning off
                updateVolumeState(this, true)
            }
        }
        volumeOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("volume_state")) { // Already off, now turning on
                updateVolumeState(this, false)
            }
        }

        boosterOffText?.setOnClickListener {
            // booster_state defaults to true, so when nothing is stored the boost counts as on.
            if (sessionManager.getBoolean("booster_state", true)) { // Already on, now turning off
                updateBoostState(this, true)
            }
        }

        boosterOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("booster_state", true)) { // Already off, now turning on
                // Boost can only be switched on while volume is on; otherwise a toast explains why
                // and no state changes.
                if (sessionManager.getBoolean("volume_state")) {
                    updateBoostState(this, false)
                } else {
                    Toast.makeText(activity, R.string.volume_off_error, Toast.LENGTH_SHORT).show()
                }
            }
        }

        eqOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("eq_state")) { // Already off, now turning on
                eqState(this, false)
            }
        }

        eqOffText?.setOnClickListener {
            if (sessionManager.getBoolean("eq_state")) { // Already on, now turning off
                eqState(this, true)
            }
        }

        playPauseIcon?.setOnClickListener {
            if (transportControls == null) {
                // The play or pause call below goes through safe calls, so it takes effect only if
                // transportControls is non-null by the time it runs.
                connectMediaSession(this) { updateSongTitle() }
            }
            // Only STATE_PLAYING sends pause; any other state, including a null controller or
            // playback state, sends play.
            if (mediaController?.playbackState?.state == PlaybackState.STATE_PLAYING) {
                transportControls?.pause()
            } else {
                transportControls?.play()
            }
        }

        forwardIcon?.setOnClickListener {
            if (transportControls == null) {
                connectMediaSession(this) {
                    updateSongTitle()
                }
            }
            transportControls?.skipToNext()
        }

        backwardIcon?.setOnClickListener {
            if (transportControls == null) {
                connectMediaSession(this) {
                    updateSongTitle()
                }
            }
            transportControls?.skipToPrevious()
        }

        removeAdsButton?.setOnClickListener {
            BillingHelper.showPremiumPopup(activity as MainActivity)
        }

        // One listener serves all five bands and tells them apart by comparing the seekBar
        // instance.
        equBand1?.setOnSeekBarChangeListener(seekBarListener)
        equBand2?.setOnSeekBarChangeListener(seekBarListener)
        equBand3?.setOnSeekBarChangeListener(seekBarListener)
        equBand4?.setOnSeekBarChangeListener(seekBarListener)
        equBand5?.setOnSeekBarChangeListener(seekBarListener)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment does not trigger onResume, so the states are refreshed here
        // when it becomes visible again.
        if (!hidden) { // When fragment becomes visible
            refreshBoostStates()
            refreshSystemStates()
        }
    }

    override fun onResume() {
        super.onResume()

        // Ads and the remove-ads button are hidden only when the premiumpass flag is stored as
        // true; a missing flag counts as not premium.
        if (sessionManager.getBoolean("premiumpass", false)) {
            (activity as? MainActivity)?.adView?.visibility = View.GONE
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.adView?.visibility = View.VISIBLE
            removeAdsButton?.visibility = View.VISIBLE
        }

        // Show the tutorial only once per fragment instance.
        if (needsSetup) {
            // Runs after the ad visibility above has been set, because the tutorial reads the
            // remove-ads button's visibility.
            showSetupTutorial()
        }

        // Always refresh UI elements to reflect the current audio state.
        refreshBoostStates()
        refreshSystemStates()

        // Ensure media session is connected and title is updated.
        if (transportControls == null) {
            connectMediaSession(this) { updateSongTitle() }
        }
    }

    private fun showSetupTutorial() {
        // The !! throws if the activity is not a MainActivity or if its showcase is null.
        val showcase = (activity as? MainActivity)?.showcase!!
        showcase.addSequenceItem(
            (activity as? MainActivity)?.contactSupportIcon,
            "Talk to our Customer Support",
            "NEXT"
        )

        // Non-premium users get three steps ending on the remove-ads button; premium users get two
        // steps, with "GOT IT" on the settings step.
        if (removeAdsButton?.visibility == View.VISIBLE) {
            showcase.addSequenceItem(
                (activity as? MainActivity)?.optionsIcon,
                "Open app settings",
                "NEXT"
            )
            // Highlight the remove-ads button with a rectangle of its own size
            val builder = MaterialShowcaseView.Builder(activity)
            builder.setTarget(removeAdsButton!!)
            builder.setDismissText("GOT IT")
            builder.setContentText("Unlock the premium feature and remove ads")
            // The rectangle takes the button's current width and height.
            builder.setShape(
                RectangleShape(removeAdsButton!!.width, removeAdsButton!!.height)
            )
            showcase.addSequenceItem(builder.build())
        } else {
            showcase.addSequenceItem((activity as? MainActivity)?.optionsIcon, "Open app settings", "GOT IT")
        }
        showcase.start()
        // The flag is cleared after start, so this sequence is built and started once for this
        // fragment instance.
        needsSetup = false // Ensure it only runs once per fragment instance
    }

    private fun refreshBoostStates() {
        // Repaints the on/off state first, then moves both knobs to match the stored levels.
        updateState(this)
        syncVolumeKnob(this)
        syncBoostKnob(this)
    }

    private fun updatePlayPauseIcon() {
        // isMusicActive reports whether any music stream is playing, not only the connected
        // session; the explicit == true comparison also works with a nullable result.
        if (systemVol.audioManager.isMusicActive == true) {
            playPauseIcon?.setImageResource(R.drawable.pause_on)
        } else {
            playPauseIcon?.setImageResource(R.drawable.play_on)
        }
    }

    private fun updateSongTitle() {
        if (mediaController != null) {
            // With no metadata or no title the text becomes null, and the label shows nothing.
            songTitleText?.text = mediaController?.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
        }
    }

    private fun refreshSystemStates() {
        updateEqState(this)
        updateEqText(this)
        eqRange(this)
        updateEQSeekBar(this)
        updatePlayPauseIcon()
    }

    /**
     * A user drag on any band while the equalizer is off first switches it on through the same
     * click path as the On label.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                if (!sessionManager.getBoolean("eq_state")) {
                    eqOnText?.performClick()
                }
            }
            if (fromUser) {
                when (seekBar) {
                    equBand1 -> {
                        // Progress starts at 0, so the stored level is progress shifted by
                        // minLevel; for example, minLevel -1500 and progress 1500 store 0.
                        sessionManager.putInt("equ_1", setting.minLevel + progress)
                    }

                    equBand2 -> {
                        sessionManager.putInt("equ_2", setting.minLevel + progress)
                    }

                    equBand3 -> {
                        sessionManager.putInt("equ_3", setting.minLevel + progress)
                    }

                    equBand4 -> {
                        sessionManager.putInt("equ_4", setting.minLevel + progress)
                    }

                    equBand5 -> {
                        sessionManager.putInt("equ_5", (setting.minLevel + progress).toInt())
                    }
                }
            }
            // Logging and the service refresh run on every change, including programmatic ones
            // where fromUser is false, such as when the bars are positioned by updateEQSeekBar.
            EventLogger.log(activity, logTag, "boost_progress", progress.toString())
            refreshBoostService(this@AdvanceBoostFragment, true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Public so code outside this class can register it with the media controller; it keeps the
     * title and play icon in step with the player.
     */
    val mediaCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateSongTitle()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            // Only paused and playing change the icon; buffering, stopped or a null state leave it
            // as it was.
            if (state != null && state.state == PlaybackState.STATE_PAUSED) {
                playPauseIcon?.setImageResource(R.drawable.play_on)
            } else if (state != null && state.state == PlaybackState.STATE_PLAYING) {
                playPauseIcon?.setImageResource(R.drawable.pause_on)
            }
        }
    }

    /**
     * Knob values start at 1, so the system level is value minus one; for example, volume knob
     * value 1 sets level 0.
     */
    override fun onKnobValueChanged(value: Int, knobId: Int) {
        if (knobId == 1) {
            if (!sessionManager.getBoolean("volume_state")) { // Already off, now turning on
                volumeOnText?.performClick()
            }
            updateVolumeView(this, value)
            systemVol.setVolumeLevel((value - 1))
            EventLogger.log(activity, logTag, "volume_progress", value.toString())
        } else if (knobId == 2) {
            // Volume is switched on before boost because the boost-on click refuses, with a toast,
            // while volume_state is false.
            if (!sessionManager.getBoolean("volume_state")) { // Already off, now turning on
                volumeOnText?.performClick()
            }
            if (!sessionManager.getBoolean("booster_state", true)) { // Already off, now turning on
                boosterOnText?.performClick()
            }
            // The stored maximumBoost2 string is halved to give the limit; for example, "100"
            // gives 50. A missing or non-numeric value throws NumberFormatException.
            val boostLimit = Integer.parseInt(
                sessionManager.getString("maximumBoost2")
            ) / 2

            updateBoostView(this, value)
            // Continuing the example, with a limit of 50, knob value 60 is pulled back to 51 on
            // the dial and boost is set to 50, while value 30 sets boost 29. In both cases boost
            // is the knob value minus one, capped at the limit.
            if (value > boostLimit) {
                boosterKnob?.setProgress(boostLimit + 1)
                updateBoostView(this, boostLimit + 1)
                // The boost is assigned only when it differs, so repeated drags past the limit do
                // not rewrite the same value.
                if (systemBoost.boost != boostLimit) {
                    systemBoost.boost = boostLimit
                }
            } else {
                systemBoost.boost = (value - 1)
            }
            // Logs the knob's progress after any clamping, not the raw value received.
            EventLogger.log(activity, logTag, "boost_progress", boosterKnob?.getProgress().toString())
            refreshBoostService(this)
        }
    }
}
