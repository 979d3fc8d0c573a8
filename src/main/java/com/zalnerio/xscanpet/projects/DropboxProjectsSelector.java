package com.zalnerio.xscanpet.projects;

import com.dropbox.core.v2.DbxClientV2;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;

import java.util.ArrayList;

/**
 * The projects in Dropbox: the folders of /dropboxProjects. Linked with the stored Dropbox
 * credential, else after the Dropbox sign-in.
 */
public class DropboxProjectsSelector extends ProjectsSelectorBase {

    private static final String PROJECTS_FOLDER = "dropboxProjects";
    private DbxClientV2 dropboxClient;

    @Override
    int getCloud() {
        return CLOUD_DROPBOX;
    }

    @Override
    boolean connect() {
        if (dropboxClient == null)
            dropboxClient = DropboxHelperV2.createClient(getApplicationContext());
        return dropboxClient != null;
    }

    @Override
    void signIn() {
        DropboxHelperV2.initAuthentication(this);
    }

    @Override
    ArrayList<String> listProjects() {
        // null: no projects folder yet, or no folder in it
        ArrayList<String> found = DropboxHelperV2.getFoldersInFolder(dropboxClient, PROJECTS_FOLDER);
        return found != null ? found : new ArrayList<String>();
    }

    @Override
    void createProject(String name) throws Exception {
        DropboxHelperV2.createFolder(dropboxClient, PROJECTS_FOLDER + "/" + name);
    }

    @Override
    void renameProject(String name, String newName) throws Exception {
        DropboxHelperV2.renameFile(dropboxClient, name, newName, PROJECTS_FOLDER);
    }

    @Override
    void deleteProject(String name) throws Exception {
        DropboxHelperV2.deleteProyectFolder(dropboxClient, name);
    }
}
