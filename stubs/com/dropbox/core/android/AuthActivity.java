/*
 * Stand-in for the Dropbox SDK's com.dropbox.core.android.AuthActivity: the screen the browser
 * returns to after the Dropbox sign-in, through the manifest's db-<app key> scheme, e.g.
 * db-<app key>://1/connect?code=XYZ. A code for the app key that started the sign-in grants a
 * credential (left for Auth.getDbxCredential); an answer without a code (?error=access_denied)
 * grants none.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dropbox.core.oauth.DbxCredential;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri answer = getIntent().getData();
        String code = answer == null || answer.isOpaque() ? null : answer.getQueryParameter("code");
        if (code != null && Auth.appKey != null && ("db-" + Auth.appKey).equals(answer.getScheme()))
            Auth.result = new DbxCredential("sl." + code, System.currentTimeMillis() + 4 * 3600 * 1000L,
                    "rt." + code, Auth.appKey);
        finish();
    }
}
