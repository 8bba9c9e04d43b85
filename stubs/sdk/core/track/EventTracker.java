package sdk.core.track;

import sdk.common.event.Event;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, which can't be had here: nothing is sent; each event and action
 * is written as one log line with the tag EventTracker.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void init(Context context, String appKey, String appSecret) {
    }

    public static void logEvent(Context context, String name, String packageName, Event.Params params) {
        Log.i(TAG, name + " " + packageName + " " + params);
    }

    public static void logAction(Context context, String category, String action) {
        Log.i(TAG, category + " " + action);
    }
}
