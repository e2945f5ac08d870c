// Stand-in for the Audience Network ad SDK, which can't be had here: its settings, which keep
// nothing. Only the members the app's code calls.
package com.facebook.ads;

public class AdSettings {
    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
    }
}
