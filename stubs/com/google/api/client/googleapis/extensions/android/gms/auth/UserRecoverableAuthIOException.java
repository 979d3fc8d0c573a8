/*
 * Stand-in for google-api-client-android's UserRecoverableAuthIOException: a Drive call that needs
 * the user's consent first; getIntent() is the consent screen. The stand-in Drive grants consent
 * with the sign-in, so it never throws this; the app only catches it.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
