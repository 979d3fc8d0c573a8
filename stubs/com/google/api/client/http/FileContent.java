/* Stand-in for google-http-client's FileContent: a local file to upload. */
package com.google.api.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContent extends AbstractInputStreamContent {

    private final File file;

    /**
     * The type argument is ignored here; the library keeps it as the content type.
     */
    public FileContent(String type, File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
