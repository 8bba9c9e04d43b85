package sdk.common.ui.util;

import android.app.Activity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of live activities and gives each screen its common set-up.
 */
public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The screens draw a full-screen blurred background, so the window draws under a translucent
     * status bar.
     */
    public static void setup(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
