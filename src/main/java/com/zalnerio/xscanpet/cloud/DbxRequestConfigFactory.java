package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.zalnerio.xscanpet.R;

/**
 * The Dropbox request settings, built once: the app name as client identifier, requests through
 * OkHttp3 (the same settings DropboxHelperV2.getClient builds for the client).
 */
public class DbxRequestConfigFactory {

    private static DbxRequestConfig sDbxRequestConfig;

    public static synchronized DbxRequestConfig getRequestConfig(Context context) {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder(context.getResources().getString(R.string.app_name))
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
        }
        return sDbxRequestConfig;
    }
}
