// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): a tutorial of showcase items.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another over the activity: the next one appears when the one
 * before is dismissed. When the last is dismissed, the sequence id is saved as finished in the
 * SharedPreferences file "material_showcase_sequences" (key: the id, value: true), and start()
 * shows nothing for that id from then on.
 */
public class MaterialShowcaseSequence {
    static final String PREFS_NAME = "material_showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int nextItem;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void start() {
        if (prefs().getBoolean(sequenceId, false)) {
            return;
        }
        nextItem = 0;
        showNext();
    }

    private void showNext() {
        if (activity.isFinishing()) {
            return;
        }
        if (nextItem >= items.size()) {
            prefs().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        MaterialShowcaseView item = items.get(nextItem++);
        item.show(activity, config == null ? new ShowcaseConfig() : config, new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
