/*
 * Writes the given screen name to the info log under the tag "Analytics", one line per call.
 */
package com.evdevel.hifi.util;

import android.content.Context;
import android.util.Log;

/**
 * Records the screen the user opened. There is no analytics service here, so it is logged.
 */
public class GoogleAnalyticsHelper {

    public static void googleAnalyticsHelper(Context context, String screenName) {
        Log.i("Analytics", screenName);
    }
}
