/* Stand-in for google-http-client's InputStreamContent: a stream to upload. */
package com.google.api.client.http;

import java.io.InputStream;

public class InputStreamContent extends AbstractInputStreamContent {

    private final InputStream in;

    public InputStreamContent(String type, InputStream in) {
        this.in = in;
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }
}
