/*
 * Opens a VNC connection to the wifi scanner on a background task after checking the stored host
 * and port settings and the device's wifi state. doAction starts the task with a weak reference to
 * a fragment, which is passed to VNCManager.openConnection. The task returns 0 on success and -1
 * otherwise, and retMsg carries a localized message back through getReturnArguments. It also
 * updates the shared static AppConfig.wifiStatus and wifiCon: 1 while waiting for wifi, 2 when
 * connected and 3 when the connection failed.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Fragment;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.glavsoft.exceptions.AuthenticationFailedException;
import com.glavsoft.exceptions.FatalException;
import com.glavsoft.exceptions.TransportException;
import com.glavsoft.exceptions.UnsupportedProtocolVersionException;
import com.glavsoft.exceptions.UnsupportedSecurityTypeException;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

/**
 * Fragmento asíncrono que abre la conexión VNC con el escáner wifi.
 */
public class WifiScannerAsyncConnection extends AsyncFragmentBase {

	public static final String FRAGMENT_ID		= "FRAGMENT_WifiScannerAsyncConnection";
	public static final String PAR_MSG  		= "PAR_MSG";


	/**
	 * With disconnectFirst set, any existing VNC connection is closed before the new one is
	 * attempted.
	 */
	public void doAction(boolean disconnectFirst, Fragment callbackFrag) {
		new ActionAsyncTask(this, disconnectFirst, callbackFrag).execute();
	}

	/**
	 * Async Task que conecta con el servidor VNC
	 */
	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private boolean disconnectFirst;
		WeakReference<Fragment> callbackFragRef;
		/**
		 * Set to a generic error at the start of doAction and replaced by a more specific message
		 * along the way, so each -1 result comes with some message.
		 */
		private String retMsg;

		ActionAsyncTask(AsyncFragmentBase asyncFragment, boolean disconnectFirst, Fragment callbackFrag) {
			super(asyncFragment);
			this.disconnectFirst = disconnectFirst;
			this.callbackFragRef = new WeakReference<Fragment>(callbackFrag);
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
				result = doAction(getAppContext(), disconnectFirst);
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return new Integer(result);
		}

		private int doAction(Context context, boolean disconnectFirst) {
			int retCode = 0;
			retMsg = context.getResources().getString(R.string.unkown_error);

			// Without a live callback fragment the task gives up with -1 before touching wifi or
			// the connection.
			if (callbackFragRef==null) {
				return -1;
			}
			Fragment fragment = callbackFragRef.get();
			if (fragment==null) {
				return -1;
			}
			if (disconnectFirst) {
				try {
					// A failed close is only logged so the connection attempt still goes ahead.
					VNCManager.closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				String ip=AppConfig.getWifiHost(context);
				String puerto=AppConfig.getWifiPort(context);
				String password=AppConfig.getWifiPwd(context);
				AppConfig.getWifiSend(context);

				//Validamos datos
				if ( (ip==null)  || (ip.trim().equals("")) ) {
					retCode=-1;
					retMsg = context.getResources().getString(R.string.wifi_error_nohost);
				} else if ( (puerto==null)  || (puerto.trim().equals("")) ) {
					retCode=-1;
					retMsg = context.getResources().getString(R.string.wifi_error_nohost);
				} else {
					//Activamos el wifi si no lo está
					WifiManager wm=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					boolean wifiActivo=true;
					// Wifi is switched on only when it is neither enabled nor already enabling.
					// That call then ends with -1 and the wait message without trying to connect,
					// so the caller must run the task again.
					if ( (!wm.isWifiEnabled()) && (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLING) ) {
						wifiActivo=false;
						wm.setWifiEnabled(true);
						AppConfig.wifiStatus = 1;
						AppConfig.wifiCon = false;
						retCode=-1;
						retMsg = context.getResources().getString(R.string.wifi_wait);
					}
					if (wifiActivo) {
						//Comprobamos si está conectado y si le hemos asignado la IP
						WifiInfo wifiInfo = wm.getConnectionInfo();
						SupplicantState supState = wifiInfo.getSupplicantState();
						// Until the supplicant reaches COMPLETED the link is not usable, so the
						// task reports the wait state instead of connecting.
						if (!supState.equals(SupplicantState.COMPLETED)){
							retCode=-1;
							AppConfig.wifiStatus = 1;
							AppConfig.wifiCon = false;
							retMsg = context.getResources().getString(R.string.wifi_wait);
						} else {
							int ipAddress;
							try {
								ipAddress=wifiInfo.getIpAddress();
							} catch (Exception tiE) {
								retMsg = context.getResources().getString(R.string.vnc_error_connection_dirip);
								return -1;
							}
							boolean conExito = false;
							// An address of 0 means none has been assigned yet and is treated like
							// the wait state.
							if (ipAddress!=0) {
								try {
									//Conexion
									conExito = VNCManager.openConnection(password, ip, new Integer(puerto), fragment);
								} catch (UnsupportedProtocolVersionException up) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_unsopported_protocol) + "= "+ up.getMessage();
								} catch (UnsupportedSecurityTypeException us) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_unsopported_security) + "= "+ us.getMessage();
								} catch (AuthenticationFailedException au) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_password_ko) + "= "+ au.getMessage();
								} catch (TransportException io) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_transport) + "= "+ io.getMessage();
								} catch (UnknownHostException up) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_host_ko) + "= "+ up.getMessage();
								} catch (IOException io) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_connection) + "= "+ io.getMessage();
								} catch (FatalException pS) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_connection) + "= "+ pS.getMessage();
								} catch (Exception e) {
									retCode=-1;
									retMsg = context.getResources().getString(R.string.vnc_error_connection) + "= "+ e.getMessage();
								}
								// False either after an exception or when openConnection returns
								// false without one; in the second case retMsg is still the
								// generic error.
								if (!conExito) {
									retCode=-1;
									AppConfig.wifiStatus = 3;
									AppConfig.wifiCon = false;
								} else {
									retCode=0;
									AppConfig.wifiStatus = 2;
									AppConfig.wifiCon = true;
									retMsg = context.getResources().getString(R.string.vnc_ok);

								}
							} else {
								retCode=-1;
								AppConfig.wifiStatus = 1;
								AppConfig.wifiCon = false;
								retMsg = context.getResources().getString(R.string.wifi_wait);
							}
						}
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				retCode = -1;
			}

			return retCode;
		}
	}
}
