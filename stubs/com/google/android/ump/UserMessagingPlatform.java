// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform,
// not served by any registry): the consent servers cannot be reached. Requests and form loads
// answer through their failure listeners on the main thread; no form is ever available.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    /** A failed form load is answered after this delay, as a request that times out would be. */
    private static final long FORM_TIMEOUT_MS = 5000;

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       final OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                onFailure.onConsentFormLoadFailure(FormError.unreachable());
            }
        }, FORM_TIMEOUT_MS);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
