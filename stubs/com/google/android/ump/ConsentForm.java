// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform,
// not served by any registry): the consent servers cannot be reached. Requests and form loads
// answer through their failure listeners on the main thread; no form is ever available.
package com.google.android.ump;

import android.app.Activity;

/** Never handed out: loadConsentForm always fails. */
public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
