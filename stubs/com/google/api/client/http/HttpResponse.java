/* Stand-in for google-http-client's HttpResponse: the content of a downloaded Drive file. */
package com.google.api.client.http;

import java.io.InputStream;

public class HttpResponse {

    private final InputStream content;

    public HttpResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
