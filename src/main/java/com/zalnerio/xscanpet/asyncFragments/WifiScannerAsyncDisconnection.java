/*
 * Closes the VNC connection to the wifi scanner on a background task and, only when the close
 * succeeds, marks wifi as disconnected in the shared AppConfig state (status 0, wifiCon false).
 * The task returns 0 on success and -1 otherwise.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

/**
 * Fragmento asíncrono que cierra la conexión VNC con el escáner wifi.
 */
public class WifiScannerAsyncDisconnection extends AsyncFragmentBase {

	public static final String FRAGMENT_ID		= "FRAGMENT_WifiScannerAsyncDisconnection";
	public static final String PAR_MSG  		= "PAR_MSG";

	public void doAction() {
		new ActionAsyncTask(this).execute();
	}


	/**
	 * Async Task que cierra la conexión VNC
	 */
	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private String retMsg;

		ActionAsyncTask(AsyncFragmentBase asyncFragment) {
			super(asyncFragment);
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected Bundle getReturnArguments() {
			Bundle result = new Bundle();
			result.putString(PAR_MSG, retMsg);
			return result;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			int result = 0;
			setIsRunning(true);
			try {
				result = doAction(getAppContext());
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				result = -1;
			}
			return new Integer(result);
		}

		private int doAction(Context context) {
			// The same message is returned whether or not the close succeeds; only the code
			// differs.
			retMsg = context.getResources().getString(R.string.no_connect);
			int retCode=0;
			try {
				VNCManager.closeConnection();
			} catch (Exception ie) {
				ie.printStackTrace();
				// Returning early leaves AppConfig.wifiStatus and wifiCon as they were when the
				// close fails.
				retCode=-1;
				return retCode;
			}
			AppConfig.wifiStatus = 0;
			AppConfig.wifiCon = false;

			return retCode;
		}
	}
}
