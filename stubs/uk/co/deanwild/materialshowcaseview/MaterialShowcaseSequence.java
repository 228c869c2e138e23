/* Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (library not available here): shows
   its tips one after another, the config's delay between them; once the last is dismissed the
   sequence id is stored in SharedPreferences and the sequence is never shown again. */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;
    private boolean started;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(target)
                .setContentText(content).setDismissText(dismissText).build());
    }

    public void start() {
        if (started || prefs().getBoolean(sequenceId, false)) {
            return;
        }
        started = true;
        showNext();
    }

    private void showNext() {
        if (next == items.size()) {
            // Only completion is saved, so a sequence left partway starts again at its first tip,
            // whereas the real library saves the position and resumes there.
            prefs().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        items.get(next++).show(activity, () -> handler.postDelayed(this::showNext, config.getDelay()));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }
}
