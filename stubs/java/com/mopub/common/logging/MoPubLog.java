// Stand-in for the MoPub ad SDK, which can't be had here: its logger, writing to android.util.Log.
// Only the members the app's code calls.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    public enum LogLevel {
        DEBUG
    }

    public static void i(String message) {
        Log.i("MoPub", message);
    }
}
