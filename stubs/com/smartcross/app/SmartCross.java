package com.smartcross.app;

import android.content.Context;

/**
 * Stand-in for the cross-promotion ad SDK, which can't be had here: it shows no ads.
 */
public class SmartCross {

    public static void init(Context context) {
    }
}
