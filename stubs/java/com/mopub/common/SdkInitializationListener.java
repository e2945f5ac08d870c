// Stand-in for the MoPub ad SDK, which can't be had here: the SDK-initialized callback.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
