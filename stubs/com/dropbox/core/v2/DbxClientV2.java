/*
 * Stand-in for the Dropbox Java SDK's DbxClientV2 (the Dropbox servers cannot be reached from
 * here). Its files() work on a local folder that plays the app's Dropbox folder: the system
 * property cloud.stub.dir (default <java.io.tmpdir>/cloud-stub) + "/dropbox".
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

public class DbxClientV2 {

    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig config, DbxCredential credential) {
        String dir = System.getProperty("cloud.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "cloud-stub").getPath());
        files = new DbxUserFilesRequests(new File(dir, "dropbox"));
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
