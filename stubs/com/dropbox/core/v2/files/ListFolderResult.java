/*
 * Stand-in for the Dropbox Java SDK's ListFolderResult: one page of a folder listing. The
 * stand-in answers a folder in one page, so getHasMore() is false.
 */
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {

    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }

    public boolean getHasMore() {
        return false;
    }

    public String getCursor() {
        return "";
    }
}
