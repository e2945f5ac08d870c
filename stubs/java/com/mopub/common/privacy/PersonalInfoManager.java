// Stand-in for the MoPub ad SDK, which can't be had here: the consent manager, which never asks
// for consent and has no dialog to show. Only the members the app's code calls.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public class PersonalInfoManager {
    public boolean shouldShowConsentDialog() {
        return false;
    }

    /** There is no dialog to load: reports the failure to the listener. */
    public void loadConsentDialog(ConsentDialogListener listener) {
        if (listener != null) {
            listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_FILL);
        }
    }

    public void showConsentDialog() {
    }
}
