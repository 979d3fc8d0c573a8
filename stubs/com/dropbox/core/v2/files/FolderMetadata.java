/* Stand-in for the Dropbox Java SDK's FolderMetadata: a folder entry. */
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {

    public FolderMetadata(String name) {
        super(name);
    }
}
