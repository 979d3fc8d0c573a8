/*
 * Uploads a spreadsheet and its photos to Google Drive or Dropbox on a background thread. doAction
 * builds an ActionAsyncTask with the two client objects and the string parameters. The task parses
 * idAction and uploadPhotosMode into ints, calls the matching upload helper and keeps that
 * helper's message in resultadoThread. getReturnArguments then packs the file name, mode, action
 * and message into a Bundle for ActionAsyncTaskBase. onActivityResult forwards activity results to
 * the FileFragment shown in content_frame.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import java.lang.ref.WeakReference;

public class FileFragmentAsyncCloud extends AsyncFragmentBase {

    /**
     * Tag for this headless fragment in the activity's FragmentManager.
     */
    public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncCloud";
    /**
     * These are the Bundle keys under which getReturnArguments returns the task's inputs and the
     * upload message.
     */
    public static final String PAR_UPLOADPHOTOSMODE = "PAR_UPLOADPHOTOSMODE";
    public static final String PAR_IDACTION = "PAR_IDACTION";
    public static final String PAR_FILENAME = "PAR_FILENAME";
    public static final String PAR_RETMESSAGE = "PAR_RETMESSAGE";

    public FileFragmentAsyncCloud() {
    }

    public void doAction(DbxClientV2 dropboxClient, Drive mService, String fileName, String uploadPhotosMode, String idAction) {

        new ActionAsyncTask(dropboxClient, mService, this, fileName, uploadPhotosMode, idAction).execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // mCallbacks must be the host Activity, and content_frame must hold a FileFragment.
        // Otherwise the cast throws, and an empty frame makes the forwarding call throw
        // NullPointerException.
        FileFragment fragment = (FileFragment) ((Activity)mCallbacks).getFragmentManager().findFragmentById(R.id.content_frame);

        fragment.onActivityResult(requestCode, resultCode, data);
    }

    private static class ActionAsyncTask extends ActionAsyncTaskBase {
        /**
         * This reference is kept separately because the Drive upload receives fragment.get(),
         * which is null once the fragment has been collected.
         */
        private WeakReference<AsyncFragmentBase> fragment;
        private String fileName;
        private String uploadPhotosMode;
        private String idAction;
        private String resultadoThread;
        private com.google.api.services.drive.Drive mService;
        private com.dropbox.core.v2.DbxClientV2 dropboxClient;

        ActionAsyncTask(com.dropbox.core.v2.DbxClientV2 dropboxClient, com.google.api.services.drive.Drive mService, AsyncFragmentBase context, String fileName, String uploadPhotosMode, String idAction) {
            super(context);
            this.fileName = fileName;
            this.uploadPhotosMode = uploadPhotosMode;
            this.idAction = idAction;
            this.dropboxClient = dropboxClient;
            this.mService = mService;
            fragment = new WeakReference<>(context);
            // The flag starts false here and is set true only when doInBackground begins.
            this.setIsRunning(false);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            // The string inputs are cleared after the base class has handled the cancellation.
            fileName = null;
    	    uploadPhotosMode = null;
            idAction = null;

        }

        @Override
        protected Bundle getReturnArguments() {
            Bundle bundle = new Bundle();
            bundle.putString(PAR_UPLOADPHOTOSMODE, uploadPhotosMode);
            bundle.putString(PAR_IDACTION, idAction);
            bundle.putString(PAR_FILENAME, fileName);
            // resultadoThread is null when the upload threw, or when idAction was neither 1 nor 2.
            bundle.putString(PAR_RETMESSAGE, resultadoThread);

            return bundle;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
        	this.setIsRunning(true);

            try {
				int ret = doAction(getAppContext(), dropboxClient, mService, fileName, uploadPhotosMode, idAction);
				return new Integer(ret);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return new Integer(-1);
			}

        }
        
        

        private int doAction (Context context, com.dropbox.core.v2.DbxClientV2 dropboxClient, com.google.api.services.drive.Drive mService, String fileName, String uploadPhotosMode, String idAction) {

            resultadoThread = null;
            // These shared static flags on FileFragment are reset to false before every upload
            // attempt.
            FileFragment.uploadingDropbox = false;
            FileFragment.uploadingGDrive = false;

            try {
                
                // new Integer(String) parses the text. A non-numeric value throws
                // NumberFormatException, which the catch below turns into -1. Example: idAction
                // "2" selects Drive.
                int uploadPhotosModei = new Integer(uploadPhotosMode);

                int idActioni = new Integer(idAction);

                // 2 = Google Drive, 1 = Dropbox
                if (idActioni == 2) {

                    resultadoThread = GDriveFragmentHelper.uploadFileAndPhotos(context, fragment.get(), mService, fileName, uploadPhotosModei);

                } else if (idActioni == 1) {

                    resultadoThread = DropboxHelperV2.uploadFileAndPhotos(context, dropboxClient, fileName, uploadPhotosModei, null);

                }

                // Returns 0 whenever nothing threw, including when idAction matched neither
                // service and nothing was uploaded. The helper's message goes back only through
                // PAR_RETMESSAGE.
                return 0;
                
            } catch (Exception e) {
				e.printStackTrace();

				return -1;

			} catch (OutOfMemoryError e) {

				e.printStackTrace();

				return -1;

            }
            
        }// Fin doAction

    }// Fin ActionAsyncTask

}
