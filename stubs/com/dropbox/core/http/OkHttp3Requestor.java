/*
 * Stand-in for the Dropbox Java SDK's OkHttp3Requestor. The stand-in client keeps its files in a
 * local folder and sends no request, so no OkHttp client is needed: the "client" is a placeholder.
 */
package com.dropbox.core.http;

public class OkHttp3Requestor {

    public OkHttp3Requestor(Object client) {
    }

    public static Object defaultOkHttpClient() {
        return new Object();
    }
}
