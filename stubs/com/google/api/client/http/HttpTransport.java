/* Stand-in for google-http-client's HttpTransport: the stand-in Drive sends no request. */
package com.google.api.client.http;

public abstract class HttpTransport {
}
