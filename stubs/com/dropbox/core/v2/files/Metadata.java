/*
 * Stand-in for the Dropbox Java SDK's files Metadata: one entry of a folder (a file unless it is a
 * FolderMetadata).
 */
package com.dropbox.core.v2.files;

public class Metadata {

    private final String name;

    public Metadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
