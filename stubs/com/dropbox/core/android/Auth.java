/*
 * Stand-in for the Dropbox SDK's com.dropbox.core.android.Auth (the Dropbox sign-in page cannot be
 * reached from here). startOAuth2PKCE opens the sign-in page in the browser, as the SDK does; the
 * browser's answer comes back to AuthActivity through the db-<app key> scheme, and
 * getDbxCredential then hands out the credential it left.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {

    static String appKey;
    static DbxCredential result;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
        Auth.appKey = appKey;
        result = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/oauth2/authorize?response_type=code"
                + "&client_id=" + appKey + "&redirect_uri=db-" + appKey + "://1/connect"
                + "&scope=" + Uri.encode(TextUtils.join(" ", scopes))));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The credential of the last sign-in, null if none was granted. */
    public static DbxCredential getDbxCredential() {
        return result;
    }
}
