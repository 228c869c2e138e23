/*
 * Holds a LoudnessEnhancer and an Equalizer attached to audio session 0 and moves their settings
 * between SessionManager preferences and the live effects. initEffects creates both effects and
 * records the band count and level range. loadBandLevels and loadSettings fill bandLevels and
 * boostValue from preferences, and applyBandLevels and updateLoudness push those values into the
 * effects. release disables and frees the effects so that initEffects can build them again. The
 * shared released flag gates setEffectsEnabled. One lazily created instance is reached through the
 * companion.
 */
package evbetra.app.speakerlouder90.audio;

import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class EqualizerManager {
    public static final Companion companion = new Companion();
    private static EqualizerManager instance;

    /**
     * Stays zero until an Equalizer is built, so loops bounded by it do nothing before initEffects
     * succeeds.
     */
    private short bandCount;
    /**
     * Holds the scaled boost, 30 per UI level. updateLoudness turns it into the enhancer's target
     * gain, and isBoosted tests whether it is above zero.
     */
    public int boostValue;
    private boolean shapeEnabled;

    /**
     * minLevel and maxLevel are the equalizer's band level range in millibels; both stay 0 if the
     * equalizer could not be created.
     */
    private short minLevel;

    private short maxLevel;
    /**
     * True while no effect is live; setEffectsEnabled does nothing while it is set.
     */
    private boolean released;
    private Equalizer equalizer;
    /**
     * Five stored band levels in millibels, matching the preference keys "equ_1" to "equ_5"
     * whatever the device's band count.
     */
    private int[] bandLevels;

    private LoudnessEnhancer loudnessEnhancer;

    /**
     * Starts released with all five levels at zero; no effect exists until initEffects(true).
     */
    private EqualizerManager() {
        this.shapeEnabled = true;
        this.released = true;
        this.bandLevels = new int[]{0, 0, 0, 0, 0};
    }

    /**
     * Copies each live band level into both the default key and the current key for that band, so
     * the "default_eq_N" values can later restore device levels. Only bands 0 to 4 are handled,
     * and at index 5 the method returns. With no equalizer it writes 0 for each band.
     */
    private final void loadDefaultLevels(SessionManager sessionManager) {
        short s2;
        String str;
        short bandLevel;
        short bandLevel2;
        short bandLevel3;
        short b = this.bandCount;
        for (int i = 0; i < b; i++) {
            if (i == 0) {
                Equalizer equalizer2 = this.equalizer;
                sessionManager.putInt("default_eq_1", equalizer2 != null ? (int) equalizer2.getBandLevel((short) 0) : 0);
                Equalizer equalizer3 = this.equalizer;
                if (equalizer3 != null) {
                    bandLevel3 = equalizer3.getBandLevel((short) 0);
                } else {
                    bandLevel3 = 0;
                }
                s2 = bandLevel3;
                str = "equ_1";
            } else if (i == 1) {
                Equalizer equalizer4 = this.equalizer;
                sessionManager.putInt("default_eq_2", equalizer4 != null ? (int) equalizer4.getBandLevel((short) 1) : 0);
                Equalizer equalizer5 = this.equalizer;
                if (equalizer5 != null) {
                    bandLevel2 = equalizer5.getBandLevel((short) 1);
                } else {
                    bandLevel2 = 0;
                }
                s2 = bandLevel2;
                str = "equ_2";
            } else if (i == 2) {
                Equalizer equalizer6 = this.equalizer;
                sessionManager.putInt("default_eq_3", equalizer6 != null ? (int) equalizer6.getBandLevel((short) 2) : 0);
                Equalizer equalizer7 = this.equalizer;
                if (equalizer7 != null) {
                    bandLevel = equalizer7.getBandLevel((short) 2);
                } else {
                    bandLevel = 0;
                }
                s2 = bandLevel;
                str = "equ_3";
            } else if (i == 3) {
                Equalizer equalizer8 = this.equalizer;
                sessionManager.putInt("default_eq_4", equalizer8 != null ? (int) equalizer8.getBandLevel((short) 3) : 0);
                Equalizer equalizer9 = this.equalizer;
                if (equalizer9 != null) {
                    bandLevel = equalizer9.getBandLevel((short) 3);
                } else {
                    bandLevel = 0;
                }
                s2 = bandLevel;
                str = "equ_4";
            } else if (i == 4) {
                Equalizer equalizer10 = this.equalizer;
                sessionManager.putInt("default_eq_5", equalizer10 != null ? (int) equalizer10.getBandLevel((short) 4) : 0);
                Equalizer equalizer11 = this.equalizer;
                if (equalizer11 != null) {
                    bandLevel = equalizer11.getBandLevel((short) 4);
                } else {
                    bandLevel = 0;
                }
                s2 = bandLevel;
                str = "equ_5";
            } else {
                return;
            }
            sessionManager.putInt(str, (int) s2);
        }
    }

    private final int logError(String message, Exception e) {
        String simpleName = EqualizerManager.class.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(' ');
        sb.append(hashCode());
        // The tag carries the instance hash after a space, so logs from different instances can be
        // told apart.
        return Log.e(simpleName + sb.toString(), message, e);
    }

    public final void initEffects(boolean create) {
        // Runs only when asked to create and neither effect exists; if either one is already
        // present, nothing is rebuilt.
        if (create && this.loudnessEnhancer == null && this.equalizer == null) {
            try {
                logError("Trying LoudnessEnhancer", null);
                // Session 0 attaches the enhancer to the global output mix rather than to one
                // player.
                LoudnessEnhancer loudnessEnhancer2 = new LoudnessEnhancer(0);
                this.loudnessEnhancer = loudnessEnhancer2;
                if (loudnessEnhancer2 != null && !loudnessEnhancer2.getEnabled()) {
                    LoudnessEnhancer loudnessEnhancer3 = this.loudnessEnhancer;
                    if (loudnessEnhancer3 != null) {
                        loudnessEnhancer3.setEnabled(true);
                    }
                }
                this.released = false;
                logError("LE set", null);
            } catch (Exception e2) {
                logError("LoudnessEnhancer Exception " + e2, null);
                this.loudnessEnhancer = null;
            }
            try {
                // Uses session 0 again; the first argument is the effect priority.
                Equalizer equalizer2 = new Equalizer(87654325, 0);
                this.equalizer = equalizer2;
                if (!(equalizer2 == null || equalizer2.getEnabled())) {
                    Equalizer equalizer3 = this.equalizer;
                    if (equalizer3 != null) {
                        equalizer3.setEnabled(true);
                    }
                }
                Equalizer equalizer4 = this.equalizer;
                Intrinsics.checkNotNull(equalizer4);
                this.bandCount = equalizer4.getNumberOfBands();
                logError("Set up equalizer, have " + this.bandCount + " bands", null);
                Equalizer equalizer5 = this.equalizer;
                Intrinsics.checkNotNull(equalizer5);
                // getBandLevelRange returns {min, max} in millibels.
                this.minLevel = equalizer5.getBandLevelRange()[0];
                Equalizer equalizer6 = this.equalizer;
                Intrinsics.checkNotNull(equalizer6);
                this.maxLevel = equalizer6.getBandLevelRange()[1];
                logError("range " + this.minLevel + " " + this.maxLevel, null);
                // released is cleared when either effect is created, so one success is enough for
                // setEffectsEnabled to act.
                this.released = false;
            } catch (Exception e3) {
                logError("Eq Exception ", e3);
                this.equalizer = null;
            }
        }
    }

    public final void release() {
        // Disabling must come before released is set, because setEffectsEnabled skips everything
        // once released is true.
        setEffectsEnabled(false);
        if (this.loudnessEnhancer != null) {
            logError("Destroying le", null);
            LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
            if (loudnessEnhancer2 != null) {
                loudnessEnhancer2.release();
            }
            this.released = true;
            // Nulling both fields is what lets a later initEffects(true) create fresh effects.
            this.loudnessEnhancer = null;
        }
        if (this.equalizer != null) {
            logError("Destroying equalizer", null);
            Equalizer equalizer2 = this.equalizer;
            if (equalizer2 != null) {
                equalizer2.release();
            }
            this.released = true;
            this.equalizer = null;
        }
    }

    public final int[] getBandLevels() {
        // Returns the internal array itself, so a caller's writes change what applyBandLevels
        // sends.
        return this.bandLevels;
    }

    public final ArrayList<String> getCenterFrequencies() {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            Equalizer equalizer2 = this.equalizer;
            if (equalizer2 != null) {
                short b = this.bandCount;
                for (int i = 0; i < b; i++) {
                    // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
                    float centerFreq = equalizer2.getCenterFreq((short) i) / 1000.0f;
                    String valueOf = String.valueOf((int) centerFreq);
                    // Values of 1000 Hz or more are shown in KHz, as a whole number when exact.
                    // For example, 60000 mHz gives "60Hz", 14000000 gives "14KHz" and 3600000
                    // gives "3.6KHz".
                    arrayList.add(valueOf.length() > 3 ? (centerFreq / ((float) 1000)) % 1 == 0.0f ? ((int) (centerFreq / ((float) 1000))) + "KHz" : (centerFreq / ((float) 1000)) + "KHz" : ((int) centerFreq) + "Hz");
                }
            }
        } catch (RuntimeException e2) {
            // A failure ends the loop early, so the list may hold fewer entries than bandCount.
            logError("setEqualizer Exception", e2);
        }
        return arrayList;
    }

    public final short getMaxLevel() {
        return this.maxLevel;
    }

    public final short getMinLevel() {
        return this.minLevel;
    }

    public final boolean isBoosted() {
        return this.boostValue > 0;
    }

    public final boolean hasEqualizer() {
        return this.equalizer != null;
    }

    public final void loadSettings(SessionManager sessionManager) {
        Intrinsics.checkNotNullParameter(sessionManager, "pref");
        // The stored boost only takes effect while "booster_state" is true; otherwise boostValue
        // is 0 and updateLoudness sets a zero gain.
        this.boostValue = sessionManager.getBoolean("booster_state") ? sessionManager.getInt("boost2") : 0;
        // "shape" defaults to true when it is not stored.
        this.shapeEnabled = sessionManager.getBoolean("shape", true);
        logError("BoostValue -> " + this.boostValue + " Shape " + this.shapeEnabled, null);
    }

    public final void loadBandLevels(SessionManager sessionManager) {
        Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
        // A stored "default_eq_1" of 0 is taken to mean no defaults were captured yet, so the live
        // levels are copied first. That copy also overwrites "equ_1" to "equ_5" with those levels.
        if (sessionManager.getInt("default_eq_1") == 0) {
            loadDefaultLevels(sessionManager);
        }
        this.bandLevels[0] = sessionManager.getInt("equ_1");
        this.bandLevels[1] = sessionManager.getInt("equ_2");
        this.bandLevels[2] = sessionManager.getInt("equ_3");
        this.bandLevels[3] = sessionManager.getInt("equ_4");
        this.bandLevels[4] = sessionManager.getInt("equ_5");
    }

    /**
     * Enables both effects before writing, because band levels are only written while the
     * equalizer reports enabled.
     */
    public final void applyBandLevels() {
        try {
            Equalizer equalizer2 = this.equalizer;
            if (!(equalizer2 == null || equalizer2.getEnabled())) {
                Equalizer equalizer3 = this.equalizer;
                if (equalizer3 != null) {
                    equalizer3.setEnabled(true);
                }
            }
            LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
            if (!(loudnessEnhancer2 == null || loudnessEnhancer2.getEnabled())) {
                LoudnessEnhancer loudnessEnhancer3 = this.loudnessEnhancer;
                if (loudnessEnhancer3 != null) {
                    loudnessEnhancer3.setEnabled(true);
                }
            }
            for (IndexedValue<Integer> next : kotlin.collections.ArraysKt.withIndex(this.bandLevels)) {
                // Skips stored bands the device does not have; with three bands, entries 3 and 4
                // are not applied.
                if (next.getIndex() < this.bandCount) {
                    Equalizer equalizer4 = this.equalizer;
                    if (equalizer4 != null && equalizer4.getEnabled()) {
                        Equalizer equalizer5 = this.equalizer;
                        if (equalizer5 != null) {
                            // Each level is narrowed to a short in millibels, the unit
                            // setBandLevel takes.
                            equalizer5.setBandLevel((short) next.getIndex(), (short) ((Number) next.getValue()).intValue());
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e2) {
            // On UnsupportedOperationException the equalizer is switched off, and any bands not
            // yet reached stay unset.
            logError("setEqualizer Exception", e2);
            Equalizer equalizer6 = this.equalizer;
            if (equalizer6 != null) {
                equalizer6.setEnabled(false);
            }
        }
    }

    public final void setEffectsEnabled(boolean enabled) {
        LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
        // Acts only while not released, so calls after release are ignored until initEffects runs
        // again.
        if (!(loudnessEnhancer2 == null || this.released)) {
            logError("loudnessEnhancer state -> " + enabled, null);
            LoudnessEnhancer loudnessEnhancer3 = this.loudnessEnhancer;
            if (loudnessEnhancer3 != null) {
                loudnessEnhancer3.setEnabled(enabled);
            }
        }
        Equalizer equalizer2 = this.equalizer;
        if (equalizer2 != null && !this.released) {
            logError("equalizer state -> " + enabled, null);
            Equalizer equalizer3 = this.equalizer;
            if (equalizer3 != null) {
                equalizer3.setEnabled(enabled);
            }
        }
    }

    public final void updateLoudness(boolean force) {
        LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
        if (loudnessEnhancer2 != null) {
            // The gain in millibels is 7.5 times boostValue, with integer division dropping
            // fractions. UI level 10 gives boostValue 300 and gain 2250; level 50 gives 1500 and
            // 11250.
            int gain = ((this.boostValue * 750) / 100);
            StringBuilder sb = new StringBuilder();
            sb.append("setting loudness boost to Boost value ");
            sb.append(this.boostValue);
            sb.append(' ');
            sb.append(gain);
            sb.append(" in state ");
            LoudnessEnhancer loudnessEnhancer3 = this.loudnessEnhancer;
            Boolean bool = null;
            sb.append(loudnessEnhancer3 != null ? Boolean.valueOf(loudnessEnhancer3.getEnabled()) : null);
            sb.append(" ");
            LoudnessEnhancer loudnessEnhancer4 = this.loudnessEnhancer;
            if (loudnessEnhancer4 != null) {
                bool = Boolean.valueOf(loudnessEnhancer4.hasControl());
            }
            sb.append(bool);
            logError(sb.toString(), null);
            try {
                // With force, the enhancer is switched to match the gain, including off at zero.
                // Without force, it is only switched on when it is off and the gain is positive,
                // and it is never switched off.
                if (force) {
                    LoudnessEnhancer loudnessEnhancer5 = this.loudnessEnhancer;
                    if (loudnessEnhancer5 != null) {
                        loudnessEnhancer5.setEnabled(gain > 0);
                    }
                } else {
                    LoudnessEnhancer loudnessEnhancer6 = this.loudnessEnhancer;
                    if (!(loudnessEnhancer6 == null || loudnessEnhancer6.getEnabled())) {
                        LoudnessEnhancer loudnessEnhancer7 = this.loudnessEnhancer;
                        if (loudnessEnhancer7 != null) {
                            loudnessEnhancer7.setEnabled(gain > 0);
                        }
                    }
                }
                Equalizer equalizer2 = this.equalizer;
                // The equalizer is turned on here regardless of the gain.
                if (equalizer2 != null && !equalizer2.getEnabled()) {
                    Equalizer equalizer3 = this.equalizer;
                    if (equalizer3 != null) {
                        equalizer3.setEnabled(true);
                    }
                }
                LoudnessEnhancer loudnessEnhancer8 = this.loudnessEnhancer;
                if (loudnessEnhancer8 != null) {
                    // The target gain is set even when it is 0.
                    loudnessEnhancer8.setTargetGain(gain);
                }
            } catch (Exception e2) {
                // Any failure in the enable or gain calls is logged, and the remaining steps are
                // skipped.
                logError("setEqualizer Exception", e2);
            }
        }
    }

    public static final EqualizerManager getInstance() {
        return instance;
    }

    public static final void setInstance(EqualizerManager equalizerManager) {
        instance = equalizerManager;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the single instance on first use; it has no effects until initEffects is called.
         */
        public final EqualizerManager getInstance() {
            if (EqualizerManager.getInstance() == null) {
                EqualizerManager.setInstance(new EqualizerManager());
            }
            EqualizerManager instance = EqualizerManager.getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }
}
