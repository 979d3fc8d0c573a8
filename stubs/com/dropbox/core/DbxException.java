/*
 * Stand-in for the Dropbox Java SDK's DbxException (the Dropbox servers cannot be reached from
 * here): the checked error of every Dropbox call. As with the server's answers, the message names
 * the failing field and reason, e.g. "path/not_found/".
 */
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}
