/*
 * Converts a 0–50 boost level from the UI into the shared EqualizerManager's boostValue and keeps
 * both forms in SessionManager. setBoost scales the level, stores the scaled value under "boost2"
 * and the raw level under "boostVAlue", then has the manager reload its settings; getBoost reads
 * back only the raw level. One instance is created lazily through the companion.
 */
package evbetra.app.speakerlouder90.audio;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

public final class BoostController {

    private final EqualizerManager settings;
    private final SessionManager sessionManager;
    private static BoostController instance;

    private BoostController(EqualizerManager settings, SessionManager sessionManager) {
        this.settings = settings;
        this.sessionManager = sessionManager;
    }

    /**
     * Multiplies by 30, so level 25 gives 750 and level 50 gives 1500.
     */
    private final int toBoostLevel(int level) {
        return (level * 1500) / 50;
    }

    private final int logError(String message, Exception e) {
        return Log.e(BoostController.class.getSimpleName(), message, e);
    }

    public final void setBoost(int level) {
        logError("UpdateSystemBoost " + level, null);
        this.settings.boostValue = toBoostLevel(level);
        this.sessionManager.putInt("boost2", this.settings.boostValue);
        this.sessionManager.putInt("boostVAlue", level);
        // "boost2" must be written before this reload, because loadSettings reads it back. If
        // "booster_state" is false, the reload sets boostValue to 0 even though the scaled value
        // was just assigned.
        this.settings.loadSettings(this.sessionManager);

    }

    public final int getBoost() {
        int boostValue = this.sessionManager.getInt("boostVAlue");
        logError("Boost Value " + boostValue, null);
        return boostValue;
    }

    public static final BoostController getInstance() {
        return instance;
    }

    public static final void setInstance(BoostController boostController) {
        instance = boostController;
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The arguments only matter on the first call; later calls return the existing instance
         * and ignore them.
         */
        public final BoostController getInstance(EqualizerManager settings, SessionManager sessionManager) {
            Intrinsics.checkNotNullParameter(settings, "settings");
            Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
            if (BoostController.getInstance() == null) {
                BoostController.setInstance(new BoostController(settings, sessionManager));
            }
            BoostController instance = BoostController.getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }
}
