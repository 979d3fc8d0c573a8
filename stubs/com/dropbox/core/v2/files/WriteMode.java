/*
 * Stand-in for the Dropbox Java SDK's WriteMode: ADD refuses to replace an existing file,
 * OVERWRITE replaces it.
 */
package com.dropbox.core.v2.files;

public enum WriteMode {
    ADD, OVERWRITE
}
