// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform,
// not served by any registry): the consent servers cannot be reached. Requests and form loads
// answer through their failure listeners on the main thread; no form is ever available.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Consent status stays UNKNOWN and no form is available: the update request always fails. */
public class ConsentInformation {

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         final OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onFailure.onConsentInfoUpdateFailure(FormError.unreachable());
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public int getConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }

    public void reset() {
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
