package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.zalnerio.xscanpet.R;

import java.util.ArrayList;

/**
 * The data files of the scanpet folder in Google Drive: download, with their photos if asked,
 * delete and rename. Opened from the file list and from the cloud menu.
 */
public class GDriveFileFragment extends CloudFileFragmentBase {

	@Override
	int getCloud() {
		return CLOUD_GDRIVE;
	}

	@Override
	int getTitleRes() {
		return R.string.gdrive_files;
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
		return GDriveFragmentHelper.getFilesInAppFolder(this, mService);
	}

	@Override
	String download(Context appContext, String fileName, int photosMode) {
		return GDriveFragmentHelper.downloadFileAndPhotos(appContext, this, mService, fileName, photosMode);
	}

	@Override
	void delete(String fileName) throws Exception {
		GDriveFragmentHelper.deleteFile(mService, fileName);
	}

	@Override
	void rename(String fileName, String newName) throws Exception {
		GDriveFragmentHelper.renameFile(mService, fileName, newName);
	}
}
