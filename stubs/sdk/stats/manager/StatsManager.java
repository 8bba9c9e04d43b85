package sdk.stats.manager;

import android.content.Context;

/**
 * Stand-in for the usage-statistics SDK, which can't be had here: it collects nothing.
 */
public class StatsManager {
    private static final StatsManager instance = new StatsManager();

    public static StatsManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
