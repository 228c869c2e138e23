/*
 * Drives the boost and volume controls of AdvanceBoostFragment. Knob positions and labels come
 * from the fragment's systemBoost and systemVol values, and on/off states are stored in its
 * sessionManager under booster_state and volume_state. updateState re-applies both stored states.
 * updateBoostState then resyncs the knob and calls refreshBoostService, which either messages a
 * running service or hands the boost-or-equalizer flag to updateService.
 */
@file:JvmName("BoostViewUpdater")

package evbetra.app.speakerlouder90.audio

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.billing.bindService
import evbetra.app.speakerlouder90.billing.isServiceRunning
import evbetra.app.speakerlouder90.billing.sendMessage
import evbetra.app.speakerlouder90.billing.updateNotification
import evbetra.app.speakerlouder90.billing.updateService
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.utils.EventLogger

fun syncBoostKnob(frag: AdvanceBoostFragment) {
    // The knob sits one step ahead of the stored boost, so boost 0 gives progress 1. The view is
    // then drawn from the knob's own value, or from 0 when there is no knob.
    frag.boosterKnob?.progress = frag.systemBoost.boost + 1
    updateBoostView(frag, frag.boosterKnob?.progress ?: 0)
}

fun updateBoostView(frag: AdvanceBoostFragment, progress: Int) {
    // Each progress step adds 5.8 degrees to an arc starting at -150, so progress 0 gives -150 and
    // progress 50 gives 140.
    frag.boosterKnobIcon?.rotation = -150 + progress * 5.8f
    // The label is progress as a percentage of 50, minus 2: progress 25 gives 48 and progress 50
    // gives 98.
    val gain = ((progress.toFloat() / 50f) * 100).toInt() - 2
    val label = frag.resources.getString(R.string.analogue_boost) + " " + gain
    frag.boosterText?.text = label
}

fun refreshBoostService(frag: AdvanceBoostFragment, isEnabled: Boolean = false) {
    val isMyServiceRunning = isServiceRunning(frag.activity as MainActivity)
    if (isMyServiceRunning) {
        EventLogger.log(frag.context, frag.logTag, "updateBoostService", "sendMessage")
        // A null messenger means the activity is not bound yet, so it binds before sending.
        if ((frag.activity as MainActivity).messenger == null) {
            bindService(frag.activity as MainActivity)
        }
        if(isEnabled) {
            // 3: the service reloads and applies the band levels
            sendMessage(frag.activity as MainActivity, 3, 0, 0)
        }else {
            // 2: the service reloads the settings and applies the boost
            sendMessage(frag.activity as MainActivity, 2, 0, 0)
            (frag.activity as? MainActivity)?.let { updateNotification(it) }
        }
    } else {
        EventLogger.log(frag.context, frag.logTag, "updateBoostService",
            "UpdateService ${frag.setting.isBoosted()} || ${frag.setting.hasEqualizer()}")
        val boostOrEqualizer = frag.setting.isBoosted() || frag.setting.hasEqualizer()
        updateService(frag.activity as MainActivity, boostOrEqualizer)
    }
}

fun updateBoostState(frag: AdvanceBoostFragment, isBoosted: Boolean) {
    // isBoosted is the state before the toggle: true shows the off icon and stores false, while
    // false shows the on icon and stores true.
    if (isBoosted) {
        frag.boostStateIcon?.setImageResource(R.drawable.button_off)
        frag.sessionManager.putBoolean("booster_state", false)
    } else {
        frag.boostStateIcon?.setImageResource(R.drawable.button_on)
        frag.sessionManager.putBoolean("booster_state", true)
    }
    frag.systemBoost.boost = frag.systemBoost.boost
    syncBoostKnob(frag)
    EventLogger.log(frag.context, frag.logTag, "updateBoostState", "")
    refreshBoostService(frag)
}

fun updateState(frag: AdvanceBoostFragment) {
    // Each toggle gets the inverse of its stored flag, so it lands back on the stored value.
    // booster_state counts as on when it was never saved.
    if (frag.sessionManager.getBoolean("volume_state")) {
        updateVolumeState(frag, false)
    } else {
        updateVolumeState(frag, true)
    }
    if (frag.sessionManager.getBoolean("booster_state", true)) {
        updateBoostState(frag, false)
    } else {
        updateBoostState(frag, true)
    }
}

fun syncVolumeKnob(frag: AdvanceBoostFragment) {
    frag.volumeKnob?.progress = frag.systemVol.volumeLevel + 1
    updateVolumeView(frag, frag.volumeKnob?.progress ?: 0)
}

fun updateVolumeView(frag: AdvanceBoostFragment, progress: Int) {
    frag.volumeKnobIcon?.rotation = -150 + progress * 5.8f
    val gain = ((progress.toFloat() / 50f) * 100).toInt() - 2
    val label = frag.resources.getString(R.string.analogue_volume) + " " + gain
    frag.volumeText?.text = label
}

fun updateVolumeState(frag: AdvanceBoostFragment, isMuted: Boolean) {
    // Muting stores volume_state false and shows the off icon. Unmuting stores true. The mute
    // itself is then applied to systemVol.
    if (isMuted) {
        frag.muteStateIcon?.setImageResource(R.drawable.button_off)
        frag.sessionManager.putBoolean("volume_state", false)
    } else {
        frag.muteStateIcon?.setImageResource(R.drawable.button_on)
        frag.sessionManager.putBoolean("volume_state", true)
    }
    frag.systemVol.setMuted(isMuted)
}
