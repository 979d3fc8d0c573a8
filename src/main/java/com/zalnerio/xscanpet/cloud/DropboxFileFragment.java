package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.zalnerio.xscanpet.R;

import java.util.ArrayList;

/**
 * The data files of the app's Dropbox folder (its root): download, with their photos if asked,
 * delete and rename, each with its PHOTOS_<file> folder. Opened from the file list and from the cloud menu.
 */
public class DropboxFileFragment extends CloudFileFragmentBase {

	@Override
	int getCloud() {
		return CLOUD_DROPBOX;
	}

	@Override
	int getTitleRes() {
		return R.string.dropbox_files;
	}

	@Override
	int getDrawerPosition() {
		return 3;
	}

	@Override
	boolean hasPhotos() {
		return true;
	}

	@Override
	ArrayList<String> listFiles(Context appContext) {
		// null is the root ("" for the API)
		return DropboxHelperV2.getFilesInAppFolder(dropboxClient, null);
	}

	@Override
	String download(Context appContext, String fileName, int photosMode) {
		return DropboxHelperV2.downloadFileAndPhotos(appContext, dropboxClient, fileName, photosMode, null);
	}

	@Override
	void delete(String fileName) throws Exception {
		DropboxHelperV2.deleteFile(dropboxClient, fileName, null);
		if (DropboxHelperV2.isFolder(dropboxClient, "PHOTOS_" + fileName, null))
			DropboxHelperV2.deleteFile(dropboxClient, "PHOTOS_" + fileName, null);
	}

	@Override
	void rename(String fileName, String newName) throws Exception {
		DropboxHelperV2.renameFile(dropboxClient, fileName, newName, null);
		if (DropboxHelperV2.isFolder(dropboxClient, "PHOTOS_" + fileName, null))
			DropboxHelperV2.renameFile(dropboxClient, "PHOTOS_" + fileName, "PHOTOS_" + newName, null);
	}
}
