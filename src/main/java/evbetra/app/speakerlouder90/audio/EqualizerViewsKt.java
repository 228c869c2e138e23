/*
 * Static helpers that take an AdvanceBoostFragment and bind its five vertical seek bars, band
 * labels and on/off icon to the EqualizerManager from getSetting() and to the fragment's
 * SessionManager. Seek bar progress is the band level offset by minLevel, so eqRange and
 * updateEQSeekBar depend on the same range. Switching the equalizer off restores the stored device
 * defaults, refreshes the bars and asks the boost service to refresh; switching it on only records
 * the state.
 */
package evbetra.app.speakerlouder90.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.utils.EventLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;

public final class EqualizerViewsKt {
    public static final void eqRange(AdvanceBoostFragment advanceBoostFragment) {
        Intrinsics.checkNotNullParameter(advanceBoostFragment, "$this$eqRange");
        // Seek bars start at 0, so the span is max minus min: a range of -1500 to 1500 gives a max
        // of 3000. Before initEffects both are 0, and every bar gets a max of 0.
        int range = advanceBoostFragment.getSetting().getMaxLevel() - advanceBoostFragment.getSetting().getMinLevel();
        SeekBar equBand1 = advanceBoostFragment.getEquBand1();
        if (equBand1 != null) {
            equBand1.setMax(range);
        }
        SeekBar equBand2 = advanceBoostFragment.getEquBand2();
        if (equBand2 != null) {
            equBand2.setMax(range);
        }
        SeekBar equBand3 = advanceBoostFragment.getEquBand3();
        if (equBand3 != null) {
            equBand3.setMax(range);
        }
        SeekBar equBand4 = advanceBoostFragment.getEquBand4();
        if (equBand4 != null) {
            equBand4.setMax(range);
        }
        SeekBar equBand5 = advanceBoostFragment.getEquBand5();
        if (equBand5 != null) {
            equBand5.setMax(range);
        }
    }

    public static final void eqState(AdvanceBoostFragment advanceBoostFragment, boolean off) {
        Intrinsics.checkNotNullParameter(advanceBoostFragment, "$this$eqState");
        // The off path copies "default_eq_1" to "default_eq_5" back into "equ_1" to "equ_5", so
        // the bars return to the levels captured from the device.
        if (off) {
            ImageView eqStateIcon = advanceBoostFragment.getEqStateIcon();
            if (eqStateIcon != null) {
                eqStateIcon.setImageResource(R.drawable.button_off);
            }
            advanceBoostFragment.getSessionManager().putBoolean("eq_state", false);
            int level1 = advanceBoostFragment.getSessionManager().getInt("default_eq_1");
            int level2 = advanceBoostFragment.getSessionManager().getInt("default_eq_2");
            int level3 = advanceBoostFragment.getSessionManager().getInt("default_eq_3");
            int level4 = advanceBoostFragment.getSessionManager().getInt("default_eq_4");
            int level5 = advanceBoostFragment.getSessionManager().getInt("default_eq_5");
            advanceBoostFragment.getSessionManager().putInt("equ_1", level1);
            advanceBoostFragment.getSessionManager().putInt("equ_2", level2);
            advanceBoostFragment.getSessionManager().putInt("equ_3", level3);
            advanceBoostFragment.getSessionManager().putInt("equ_4", level4);
            advanceBoostFragment.getSessionManager().putInt("equ_5", level5);
            // Must follow the writes above, because updateEQSeekBar reloads the levels from those
            // keys.
            updateEQSeekBar(advanceBoostFragment);
            EventLogger.logEvent(advanceBoostFragment.getContext(), advanceBoostFragment.getLogTag(), "eqState", "");
            // The boost service refresh is only requested on the off path.
            BoostViewUpdater.refreshBoostService(advanceBoostFragment, true);
            return;
        }
        // Turning on changes only the icon and "eq_state"; stored band levels and the effect are
        // not touched here.
        ImageView eqStateIcon2 = advanceBoostFragment.getEqStateIcon();
        if (eqStateIcon2 != null) {
            eqStateIcon2.setImageResource(R.drawable.button_on);
        }
        advanceBoostFragment.getSessionManager().putBoolean("eq_state", true);
    }

    public static final void updateEQSeekBar(AdvanceBoostFragment advanceBoostFragment) {
        Intrinsics.checkNotNullParameter(advanceBoostFragment, "$this$updateEQSeekBar");
        // Reloads bandLevels first, which may copy device defaults into preferences if none are
        // stored.
        advanceBoostFragment.getSetting().loadBandLevels(advanceBoostFragment.getSessionManager());
        VerticalSeekBar equBand1 = advanceBoostFragment.getEquBand1();
        if (equBand1 != null) {
            // Progress is the level minus minLevel. With a min of -1500, a stored 300 gives
            // progress 1800 and -1500 gives 0.
            equBand1.setProgress(advanceBoostFragment.getSetting().getBandLevels()[0] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar equBand2 = advanceBoostFragment.getEquBand2();
        if (equBand2 != null) {
            equBand2.setProgress(advanceBoostFragment.getSetting().getBandLevels()[1] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar equBand3 = advanceBoostFragment.getEquBand3();
        if (equBand3 != null) {
            equBand3.setProgress(advanceBoostFragment.getSetting().getBandLevels()[2] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar equBand4 = advanceBoostFragment.getEquBand4();
        if (equBand4 != null) {
            equBand4.setProgress(advanceBoostFragment.getSetting().getBandLevels()[3] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar equBand5 = advanceBoostFragment.getEquBand5();
        if (equBand5 != null) {
            equBand5.setProgress(advanceBoostFragment.getSetting().getBandLevels()[4] - advanceBoostFragment.getSetting().getMinLevel());
        }
    }

    public static final void updateEqState(AdvanceBoostFragment advanceBoostFragment) {
        Intrinsics.checkNotNullParameter(advanceBoostFragment, "$this$updateEqState");
        // An "eq_state" of true means on, so it maps to off=false. A missing or false value takes
        // the off path, which also resets the band levels to defaults.
        if (advanceBoostFragment.getSessionManager().getBoolean("eq_state")) {
            eqState(advanceBoostFragment, false);
        } else {
            eqState(advanceBoostFragment, true);
        }
    }

    public static final void updateEqText(AdvanceBoostFragment advanceBoostFragment) {
        Intrinsics.checkNotNullParameter(advanceBoostFragment, "$this$updateEqText");
        // With no equalizer the list is empty and the labels keep their current text. Each call to
        // getCenterFrequencies queries the device again.
        if (advanceBoostFragment.getSetting().getCenterFrequencies().size() > 0) {
            for (IndexedValue band : CollectionsKt.withIndex(advanceBoostFragment.getSetting().getCenterFrequencies())) {
                // Only entries whose index is 0 to 4 are shown, and any sixth or later band gets no
                // label.
                if (band.getIndex() == 0) {
                    TextView eqBandText1 = advanceBoostFragment.getEqBandText1();
                    if (eqBandText1 != null) {
                        eqBandText1.setText((CharSequence) band.getValue());
                    }
                }
                if (band.getIndex() == 1) {
                    TextView eqBandText2 = advanceBoostFragment.getEqBandText2();
                    if (eqBandText2 != null) {
                        eqBandText2.setText((CharSequence) band.getValue());
                    }
                }
                if (band.getIndex() == 2) {
                    TextView eqBandText3 = advanceBoostFragment.getEqBandText3();
                    if (eqBandText3 != null) {
                        eqBandText3.setText((CharSequence) band.getValue());
                    }
                }
                if (band.getIndex() == 3) {
                    TextView eqBandText4 = advanceBoostFragment.getEqBandText4();
                    if (eqBandText4 != null) {
                        eqBandText4.setText((CharSequence) band.getValue());
                    }
                }
                if (band.getIndex() == 4) {
                    TextView eqBandText5 = advanceBoostFragment.getEqBandText5();
                    if (eqBandText5 != null) {
                        eqBandText5.setText((CharSequence) band.getValue());
                    }
                }
            }
        }
    }
}
