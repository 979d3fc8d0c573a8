/* Stand-in for the Dropbox Java SDK's DownloadErrorException: a download the server refused. */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DownloadErrorException extends DbxException {

    public DownloadErrorException(String message) {
        super(message);
    }
}
