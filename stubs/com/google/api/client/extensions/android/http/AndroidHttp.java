/* Stand-in for google-http-client-android's AndroidHttp: the stand-in Drive sends no request. */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public class AndroidHttp {

    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport();
    }
}
