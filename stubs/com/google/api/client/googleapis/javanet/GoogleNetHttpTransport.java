/* Stand-in for google-api-client's GoogleNetHttpTransport: the stand-in Drive sends no request. */
package com.google.api.client.googleapis.javanet;

import com.google.api.client.http.javanet.NetHttpTransport;

public class GoogleNetHttpTransport {

    public static NetHttpTransport newTrustedTransport() {
        return new NetHttpTransport();
    }
}
