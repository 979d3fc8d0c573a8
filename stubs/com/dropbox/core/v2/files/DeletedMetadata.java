/*
 * Stand-in for the Dropbox Java SDK's DeletedMetadata: the entry of a deleted item. Listings
 * never show deleted items, so the stand-in never makes one; the app only tests for it.
 */
package com.dropbox.core.v2.files;

public class DeletedMetadata extends Metadata {

    public DeletedMetadata(String name) {
        super(name);
    }
}
