package evbetra.app.speakerlouder90.audio;

import android.media.AudioManager;

import evbetra.app.speakerlouder90.utils.AppConfig;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Maps the app's 0..50 volume scale onto the music stream and remembers the last level requested.
 */
public final class VolumeController {
    public static final Companion companion = new Companion();
    private static VolumeController instance;
    private final AudioManager audioManager;
    private final SessionManager sessionManager;

    private VolumeController(AudioManager audioManager, SessionManager sessionManager) {
        this.audioManager = audioManager;
        this.sessionManager = sessionManager;
    }

    // Maps a 0..50 level onto the stream's 0..max range; any positive level gives at least 1.
    private final int toStreamVolume(int level, int maxVolume) {
        if (level <= 0) {
            return 0;
        }
        // For example, with a stream max of 15, level 1 gives 15/50 = 0 and is raised to 1, and
        // level 50 gives 15.
        int volume = (maxVolume * level) / 50;
        if (volume == 0) {
            return 1;
        }
        return volume;
    }

    /**
     * All calls here act on the one stream AudioManager.STREAM_MUSIC.
     */
    private final int getMaxVolume() {
        return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private final int getCurrentVolume() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final AudioManager getAudioManager() {
        return this.audioManager;
    }

    public final void setMuted(boolean muted) {
        this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
    }

    /**
     * The requested 0..50 level is stored, not the rounded stream volume. A flags value of 0 shows
     * no system volume UI.
     */
    public final void setVolumeLevel(int level) {
        this.sessionManager.putInt("vol_level", level);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toStreamVolume(level, getMaxVolume()), 0);
    }

    /**
     * The volume flag is used once. The first read converts the live stream volume back to 0..50
     * and clears the flag, rounding up so that setVolumeLevel maps it back to the same stream
     * volume. For example, 7 of 15 gives 24.
     */
    public final int getVolumeLevel() {
        if (AppConfig.DebugFlags.isVolumeChanged()) {
            AppConfig.DebugFlags.setVolumeChanged(false);
            return (getCurrentVolume() * 50 + getMaxVolume() - 1) / getMaxVolume();
        }
        return this.sessionManager.getInt("vol_level");
    }

    public static final VolumeController getInstance() {
        return instance;
    }

    public static final void setInstance(VolumeController volumeController) {
        instance = volumeController;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The arguments are used only on the first call. Later calls return the existing
         * controller and ignore them.
         */
        public final VolumeController getInstance(AudioManager audioManager, SessionManager sessionManager) {
            Intrinsics.checkNotNullParameter(audioManager, "am");
            Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
            if (VolumeController.getInstance() == null) {
                VolumeController.setInstance(new VolumeController(audioManager, sessionManager));
            }
            VolumeController instance = VolumeController.getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }
}
