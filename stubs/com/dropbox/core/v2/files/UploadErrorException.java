/* Stand-in for the Dropbox Java SDK's UploadErrorException: an upload the server refused. */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class UploadErrorException extends DbxException {

    public UploadErrorException(String message) {
        super(message);
    }
}
