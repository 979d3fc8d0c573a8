/* Stand-in for google-http-client's AbstractInputStreamContent: the content of an upload. */
package com.google.api.client.http;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractInputStreamContent {

    public abstract InputStream getInputStream() throws IOException;
}
