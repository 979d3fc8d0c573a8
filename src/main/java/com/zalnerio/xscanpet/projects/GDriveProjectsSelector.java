package com.zalnerio.xscanpet.projects;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The projects in Google Drive: the folders of scanpet/driveProjects. Linked with the stored
 * Google account, else with the one picked in the account chooser (request 1041).
 */
public class GDriveProjectsSelector extends ProjectsSelectorBase {

    private static final String[] DRIVE_SCOPES = { DriveScopes.DRIVE_FILE };
    private Drive mService;

    @Override
    int getCloud() {
        return CLOUD_GDRIVE;
    }

    @Override
    boolean connect() {
        String account = AppConfig.getGDriveUser(this);
        if (mService == null && account != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DRIVE_SCOPES));
            credential.setSelectedAccountName(account);
            mService = GDriveFragmentHelper.getDriveService(credential);
        }
        return mService != null;
    }

    @Override
    void signIn() {
        startActivityForResult(GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DRIVE_SCOPES))
                .newChooseAccountIntent(), GDriveFragmentHelper.REQUEST_ACCOUNT_PICKER);
    }

    /** The picked account is stored; onResume, which follows, links with it. A refused consent closes the list. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GDriveFragmentHelper.REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK
                && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null)
            AppConfig.setGDriveUser(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        if (requestCode == GDriveFragmentHelper.REQUEST_AUTHORIZATION_FILELIST && resultCode != Activity.RESULT_OK) {
            linkError();
            finish();
        }
    }

    @Override
    ArrayList<String> listProjects() {
        // null after an error, or while the consent screen asked for is up
        return GDriveFragmentHelper.getFoldersInProjectsFolder(this, mService);
    }

    @Override
    void createProject(String name) throws Exception {
        GDriveFragmentHelper.createProjectFolder(mService, name);
    }

    @Override
    void renameProject(String name, String newName) throws Exception {
        GDriveFragmentHelper.renameProyectFolder(mService, name, newName);
    }

    @Override
    void deleteProject(String name) throws Exception {
        GDriveFragmentHelper.deleteProyectFolder(mService, name);
    }
}
