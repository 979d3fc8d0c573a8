/* Stand-in for google-http-client's NetHttpTransport: the stand-in Drive sends no request. */
package com.google.api.client.http.javanet;

import com.google.api.client.http.HttpTransport;

public class NetHttpTransport extends HttpTransport {
}
