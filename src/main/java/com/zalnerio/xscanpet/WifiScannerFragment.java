/*
 * Shows the wifi connection screen: it draws the status held in the global AppConfig fields and
 * offers buttons to connect or disconnect, scan, run a test scan, or go back. Connecting and
 * disconnecting are handed to two headless task fragments, which are found again by tag when the
 * screen is rebuilt. While a task runs, the UI is locked: the progress container is shown and the
 * buttons container is hidden. onPostExecute later shows a toast, unlocks the UI and redraws the
 * status. The click listeners are static and look up the live fragment in content_frame, so they
 * hold no reference to a fragment instance. onCreateView must run before setStatusString, because
 * setStatusString reads root.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.customviews.LabeledImageButton;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.WifiScannerAsyncConnection;
import com.zalnerio.xscanpet.asyncFragments.WifiScannerAsyncDisconnection;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the results of the async tasks through onPostExecute and is their callback target when
 * a connection is started.
 */
public class WifiScannerFragment extends MenuOptionFragment implements AsyncFragmentBase.AsyncFragmentCallbacks, VNCCallBack, OnDialogDoneListener {

    public static String FRAGMENT_TAG = "WifiScannerFragment";

    public final boolean debug = false;
    private final static String FRAGMENT_wifiScannerAsyncTask = "FRAGMENT_wifiScannerAsyncTask";
    private final String DIALOG_HELP  = "DIALOG_HELP"; // key for help dialog
    /**
     * root is set in onCreateView. The visibility of mProgressContainer is the lock flag that the
     * listeners, onBackPressed and showHelp check.
     */
    protected View root, mProgressContainer, mButtonsContainer;
    private final int CONNECT = 1;
    private final int DISCONNECT = 2;
    private final int CLOSE_CON_ERR = 3;
    /**
     * Both task fragments are reused across recreation because they are looked up by tag before a
     * new one is made.
     */
    private WifiScannerAsyncDisconnection wifiScannerDisconnectionFragment;
    private WifiScannerAsyncConnection wifiScannerConnectionFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.netmenu_activity, container,false);
        onCreateView();
        getResources();
        // add action listeners
        ((Button) root.findViewById(R.id.connect_wifi)).setOnClickListener(connectionWIFIListener);
        ((Button) root.findViewById(R.id.scan_wifi)).setOnClickListener(scanWIFIListener);
        ((Button) root.findViewById(R.id.scan_test)).setOnClickListener(scanPruebaListener);
        ((Button) root.findViewById(R.id.back_button)).setOnClickListener(finishListener);

        // A new task fragment is added only when none is found under its tag, so a task that is
        // still running keeps its fragment. The "ID" argument matches the taskId that
        // onPostExecute compares.
        FragmentManager fm = getFragmentManager();

        //Fragment Connection
        // fragment for vnc actions (without ui interaction)
        wifiScannerConnectionFragment = (WifiScannerAsyncConnection) fm.findFragmentByTag("FRAGMENT_WifiScannerAsyncConnection");
        if (wifiScannerConnectionFragment == null) {
            wifiScannerConnectionFragment = new WifiScannerAsyncConnection();
            Bundle args = new Bundle();
            args.putString("ID", "FRAGMENT_WifiScannerAsyncConnection");
            wifiScannerConnectionFragment.setArguments(args);
            fm.beginTransaction().add(wifiScannerConnectionFragment, "FRAGMENT_WifiScannerAsyncConnection").commit();
        }
        // Fragment Disconnection
        wifiScannerDisconnectionFragment = (WifiScannerAsyncDisconnection) fm.findFragmentByTag("FRAGMENT_WifiScannerAsyncDisconnection");
        if (wifiScannerDisconnectionFragment == null) {
            wifiScannerDisconnectionFragment = new WifiScannerAsyncDisconnection();
            Bundle args = new Bundle();
            args.putString("ID", "FRAGMENT_WifiScannerAsyncDisconnection");
            wifiScannerDisconnectionFragment.setArguments(args);
            fm.beginTransaction().add(wifiScannerDisconnectionFragment,"FRAGMENT_WifiScannerAsyncDisconnection").commit();
        }
        // Started on every view creation, so the tick counters advance each time the screen is
        // built.
        asyncIncTicks();

        mProgressContainer = root.findViewById(R.id.progressContainer_netmenu);
        mButtonsContainer = root.findViewById(R.id.adlayout);
        return root;
    }


    /**
     * Runs the purchase check and the two tick calls in order on a one-thread executor, keeping
     * disk work off the main thread. The posted main-thread runnable is empty.
     */
    public void asyncIncTicks(){
        // The base context is captured on the main thread so the background task does not need
        // getActivity, which can return null once the fragment detaches.
        final Context ctx = getActivity().getBaseContext();
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor.execute(new  Runnable(){
            public void run() {
                InAppConfig.getFullPurchasedAppWithDisk(ctx);
                Ads.syncTicks(ctx);
                Ads.incTicks(ctx);
                uiHandler.post(new Runnable(){
                    public void run() {  }
                });
            }
        });
        // shutdown only stops new submissions. The task already queued still runs, and the thread
        // ends afterwards.
        backgroundExecutor.shutdown();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A negative result closes the host activity, and any exception from finish is ignored.
        // The status redraw below still runs either way.
        if(Ads.checkPurchaseActivity(getActivity())<0){
            try {
                getActivity().finish();
            } catch (Exception e) {
            }
        }

        setStatusString(this);
        // The rebuilt view starts with the layout's own visibility, so the UI is locked again if
        // either task is still running after recreation.
        if(wifiScannerConnectionFragment!=null && wifiScannerConnectionFragment.getIsRunning()){
            lockUI();
        }
        if(wifiScannerDisconnectionFragment!=null && wifiScannerDisconnectionFragment.getIsRunning()){
            lockUI();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {

        // Called on every resume, before the title and status are refreshed.
        GPSToolsV4.gpsEnd(getActivity(),getContext());

        // The casts assume the host is a NavigationDrawerBaseActivity and an AppCompatActivity. If
        // either fails, the stack trace is printed and the resume work goes on.
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle( getResources().getString(R.string.wifi_scan));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(5,true); // menu scanner wifi
            ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_wifiw);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The status is forced to disconnected (0) when there is no wifi service, or when wifi is
        // off and not turning on. If the state is WIFI_STATE_ENABLING, the stored status is kept.
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi==null){
            AppConfig.wifiCon = false;
            AppConfig.wifiStatus = 0;
        }else{
            if (!wifi.isWifiEnabled() && wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                AppConfig.wifiCon = false;
                AppConfig.wifiStatus = 0;
            }
        }

        // Redraws the status after the possible reset above.
        setStatusString(this);
        super.onResume();
        AdsLicences.showMarketMenu(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Before the view exists, back is reported as handled. While locked, false is returned and
        // nothing is finished. Otherwise the activity is finished and the main screen is opened.
        if(mProgressContainer==null){
            return true;
        }
        if(mProgressContainer.getVisibility()==View.VISIBLE){
            return false;
        }else{
            finishThis();
            return true;
        }
    }

    private final void finishThis() {
        try {
            getActivity().finish();
        } catch (Exception e) {
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing main activity in the task and clears the
        // activities above it. getActivity is still valid here because finish takes effect later.
        Intent i = new Intent(getActivity(),
                XScanPetMainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    //---------------------------------------------------------------------------------------------------------
    // UI

    private void lockUI() {
        // The try block covers calls made before onCreateView, when the containers are still null.
        try {
            mProgressContainer.setVisibility(View.VISIBLE);
            mButtonsContainer.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void unLockUI() {
        try {
            mProgressContainer.setVisibility(View.INVISIBLE);
            mButtonsContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error, OK and message helpers differ only in their integer arguments and icon. Each one
     * comes in a resource-id form and a string form.
     */
    private void toastError(int msgId) {
        ToastTools.showStyledToast(getActivity(), msgId, 0, R.drawable.ic_action_cancel, 2, true);
    }

    private void toastError(String msg) {
        ToastTools.showStyledToast(getActivity(), msg, 0, R.drawable.ic_action_cancel, 2, true);
    }

    private void toastOK(int msgId) {
        ToastTools.showStyledToast(getActivity(), msgId, 1, R.drawable.ic_action_accept, 1, true);
    }

    private void toastOK(String msg) {
        ToastTools.showStyledToast(getActivity(), msg, 1, R.drawable.ic_action_accept, 1, true);
    }

    private void toastMsg(int msgId) {
        ToastTools.showStyledToast(getActivity(), msgId, 3, R.drawable.ic_action_accept, 1, true);
    }

    private void toastMsg(String msg) {
        ToastTools.showStyledToast(getActivity(), msg, 3, R.drawable.ic_action_accept, 1, true);
    }

    /**
     * The wifiStatus checks run in sequence. 0 and 1 (waiting) and 3 (failure) disable scan,
     * switch the connect button on and clear wifiCon. 2 enables scan, switches the connect button
     * off and sets wifiCon, which connectionWIFI reads. With status 0 the text is no_connect only
     * if blueStatus is also 0, and is otherwise left empty. Any other value leaves the buttons and
     * wifiCon as they were, with empty text.
     */
    public void setStatusString(Fragment att) {
        Activity act = att.getActivity();
        LabeledImageButton connect_wifiButton = (LabeledImageButton) root.findViewById(R.id.connect_wifi);
        LabeledImageButton scan_wifiButton = (LabeledImageButton) root.findViewById(R.id.scan_wifi);
        String s = "";
        if (AppConfig.wifiStatus == 0) {
            scan_wifiButton.DisableButton();
            connect_wifiButton.setOn();
            AppConfig.wifiCon = false;
        }
        if (AppConfig.wifiStatus == 0 && AppConfig.blueStatus == 0) {
            s = act.getResources().getString(R.string.no_connect);
        }
        if (AppConfig.wifiStatus == 1) {
            s = act.getResources().getString(R.string.wifi_wait);
            scan_wifiButton.DisableButton();
            connect_wifiButton.setOn();
            AppConfig.wifiCon = false;
        }
        if (AppConfig.wifiStatus == 3) {
            s = act.getResources().getString(R.string.vnc_fail);
            scan_wifiButton.DisableButton();
            connect_wifiButton.setOn();
            AppConfig.wifiCon = false;
        }
        if (AppConfig.wifiStatus == 2) {
            s = act.getResources().getString(R.string.vnc_ok);
            scan_wifiButton.EnableButton();
            connect_wifiButton.setOff();
            AppConfig.wifiCon = true;
        }
        // The title is looked up on the activity, not on root, so it must be part of the
        // activity's layout.
        TextView txtConnTitle = ((TextView) act.findViewById(R.id.connection_title));
        txtConnTitle.setText(s);
    }

    /**
     * Opens the help page unless the UI is locked
     */
    @Override
    public void showHelp() {
        // Ignored while locked. A failure to open the URL is silently dropped.
        if (mProgressContainer.getVisibility() == View.VISIBLE) return;
        String help_url = AppConfig.getURLWifiScanner();
        try {
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
                    .parse(help_url)));
        } catch (Exception e) {
        }
    }

    /**
     * Opens the capture activity with action 3. Unlike scanWIFI, it does not check the scan
     * button.
     */
    public void scanPrueba() {
        Intent intent = AppConfig.getCaptureActivityIntent(getActivity().getBaseContext());
        intent.putExtra("action", 3);
        startActivity(intent);
    }

    public void scanWIFI() {
        // The scan button is enabled only when setStatusString saw status 2, so scanning needs an
        // established connection.
        if(!((LabeledImageButton) root.findViewById(R.id.scan_wifi)).isEnabled()){
            return;
        }
        Intent intent = null;
        intent = AppConfig.getCaptureActivityIntent(getActivity().getBaseContext());
        intent.putExtra("action", 4);
        startActivity(intent);

    }

    /**
     * wifiCon, set by setStatusString, picks the task. Either way the UI is locked first and
     * unlocked in onPostExecute.
     */
    public void connectionWIFI() {
        if (AppConfig.wifiCon) {
            this.lockUI();
            wifiScannerDisconnectionFragment.doAction();
        } else {
            this.lockUI();
            wifiScannerConnectionFragment.doAction(false, this);
        }
    }

    /**
     * Same as a fresh connection, but passes true to doAction where connectionWIFI passes false.
     */
    @Override
    public synchronized void stopTasksAndRunNewSession() {
        this.lockUI();
        wifiScannerConnectionFragment.doAction(true, this);
    }

    @Override
    public void onPostExecute(String taskId, Integer status, Bundle extras) {
        // The tags match the "ID" arguments set in onCreateView. A null or 0 status gives an OK
        // toast and -1 an error toast. Any other code shows no toast but still unlocks. extras
        // must not be null here.
        if ((taskId!=null) && taskId.equals("FRAGMENT_WifiScannerAsyncConnection")) {
            String msg = extras.getString("PAR_MSG");
            if (status==null || status == 0)
                toastOK(msg);
            else if (status == -1)
                toastError(msg);

            unLockUI();
            setStatusString(this);
        }
        if ((taskId!=null) && taskId.equals("FRAGMENT_WifiScannerAsyncDisconnection")) {

            // A disconnection error shows a fixed unknown_error text instead of the task's
            // message.
            if (status==null || status == 0)
                toastOK(extras.getString("PAR_MSG"));
            else if (status == -1)
                toastError(R.string.unkown_error);
            unLockUI();
            setStatusString(this);
        }
    }

    // ACTION LISTENERES

    private static final View.OnClickListener connectionWIFIListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WifiScannerFragment fragment =
                    (WifiScannerFragment) ((Activity) v.getContext()).getFragmentManager()
                            .findFragmentById(R.id.content_frame);
            if(fragment==null || fragment.mProgressContainer.getVisibility()==View.VISIBLE) // no locked
                return;
            fragment.connectionWIFI();
        }
    };

    /**
     * Scan clicks are also dropped while locked. scanWIFI then also requires the scan button to be
     * enabled.
     */
    private static final View.OnClickListener scanWIFIListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WifiScannerFragment fragment =
                    (WifiScannerFragment) ((Activity) v.getContext()).getFragmentManager()
                            .findFragmentById(R.id.content_frame);
            if(fragment==null || fragment.mProgressContainer.getVisibility()==View.VISIBLE) // no locked
                return;
            fragment.scanWIFI();
        }
    };


    private static final View.OnClickListener scanPruebaListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WifiScannerFragment fragment =
                    (WifiScannerFragment) ((Activity) v.getContext()).getFragmentManager()
                            .findFragmentById(R.id.content_frame);
            if(fragment==null || fragment.mProgressContainer.getVisibility()==View.VISIBLE) // no locked
                return;
            fragment.scanPrueba();
        }
    };

    /**
     * The back button follows the same lock rule as onBackPressed before finishing.
     */
    private static final View.OnClickListener finishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WifiScannerFragment fragment =
                    (WifiScannerFragment) ((Activity) v.getContext()).getFragmentManager()
                            .findFragmentById(R.id.content_frame);
            if(fragment==null || fragment.mProgressContainer.getVisibility()==View.VISIBLE) // no locked
                return;
            fragment.finishThis();
        }
    };


    /**
     * Dialog results are not acted on. DIALOG_HELP is declared, but help opens a URL instead.
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

    }
}
