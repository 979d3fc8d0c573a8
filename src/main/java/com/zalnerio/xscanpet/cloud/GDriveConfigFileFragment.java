package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;

import java.util.ArrayList;

/**
 * The settings files of scanpet/conf in Google Drive (the Drive twin of DropboxConfigFileFragment):
 * download into the local conf folder, delete and rename. Opened from the save-settings screen.
 */
public class GDriveConfigFileFragment extends CloudFileFragmentBase {

	@Override
	int getCloud() {
		return CLOUD_GDRIVE;
	}

	@Override
	int getTitleRes() {
		return R.string.dropbox_config_file_header;
	}

	@Override
	int getDrawerPosition() {
		return 7;
	}

	@Override
	boolean hasPhotos() {
		return false;
	}

	@Override
	ArrayList<String> listFiles(Context appContext) throws Exception {
		// the local conf folder receives the downloads
		if (ASFFileHelper.mustUseASF())
			ASFFileHelper.createFolder(appContext, ASFFileHelper.getScanpetFolder(appContext), ASFFileHelper.confScanpetFolder);
		else
			ExternalStoragePublicData.createDirectory("scanpet/conf");
		return GDriveFragmentHelper.getFilesInAppConfigFolder(this, mService);
	}

	@Override
	String download(Context appContext, String fileName, int photosMode) {
		return GDriveFragmentHelper.downloadConfigFile(appContext, this, mService, fileName);
	}

	@Override
	void delete(String fileName) throws Exception {
		GDriveFragmentHelper.deleteConfigFile(mService, fileName);
	}

	@Override
	void rename(String fileName, String newName) throws Exception {
		GDriveFragmentHelper.renameConfigFile(mService, fileName, newName);
	}
}
