/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (Google sign-in cannot be
 * reached from here): the Google account the Drive calls run as. newChooseAccountIntent is the
 * system's account chooser (AccountManager's, Google accounts only), which answers with
 * AccountManager.KEY_ACCOUNT_NAME; the app hands that name to setSelectedAccountName, and the
 * stand-in Drive then runs as that account. Scopes are taken and not checked.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class GoogleAccountCredential {

    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    @SuppressWarnings("deprecation")
    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false,
                null, null, null, null);
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }
}
