/*
 * Stand-in for google-api-services-drive's File: the metadata of a Drive file or folder (folders
 * have the mime type application/vnd.google-apps.folder). The stand-in keeps no trash and no
 * original file name.
 */
package com.google.api.services.drive.model;

import java.util.List;

public class File {

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public String getOriginalFilename() {
        return null;
    }

    public File setExplicitlyTrashed(Boolean explicitlyTrashed) {
        return this;
    }
}
