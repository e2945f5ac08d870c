// Stand-in for MoPub's Audience Network adapter, which can't be had here: the app only names the
// class when it configures the SDK.
package com.mopub.mobileads;

public class FacebookAdapterConfiguration {
}
