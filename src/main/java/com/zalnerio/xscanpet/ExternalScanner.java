/*
 * Runs a scan loop through an external barcode scanner app reached by the ZXing SCAN intent, and
 * routes each result by the integer "action" extra of the launching intent. scanSomething starts
 * the scanner, and onActivityResult takes a result or a cancel. processScan then sends the text
 * over VNC and scans again, stores it in AppConfig.barcode and returns, opens TestReadActivity, or
 * looks it up in the current workbook through an ExcelFilePositionLoader. onLoadFinished turns the
 * loader's list into a MenuOptionActivity launch. The scanner and every child activity are started
 * with request code 0, so their results all arrive through the same branch of onActivityResult.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.asyncLoaders.ExcelFilePositionLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExternalScanner extends android.preference.PreferenceActivity implements LoaderManager.LoaderCallbacks<List>
{
    /**
     * Id of the single loader; onCreateLoader returns null for any other id.
     */
    private static final int MY_LOADER = 1;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.workingwait_activity);

        // The scanner is started at once; the waiting layout only sits behind it.
        scanSomething();
    }
    
    @Override public void onStart ()
    {
        super.onStart();

    }
    
    @Override public void onStop ()
    {
        super.onStop();

    }
    
    @Override public void onResume ()
    {
        super.onResume();

    }
    
    private void finishThis ()
    {
        finish();
    }
    
    public void scanSomething ()
    {
        // Implicit intent with no package set, so whichever installed app handles this action
        // answers it.
        Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
        try {
            startActivityForResult (intentScan, 0);
        } catch (Exception anfe) {
            finishThis();
            Toast.makeText(this, getResources().getString(R.string.notfound_text), Toast.LENGTH_LONG).show();
            Toast.makeText(this, getResources().getString(R.string.notfound_text), Toast.LENGTH_LONG).show();
        }
    }
    
    public void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // Handle successful scan
        if (requestCode == 0) {
            // Result codes 10 and 11 are not standard Activity codes: 10 starts a new scan, and 11
            // closes the activity like a cancel.
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra ("SCAN_RESULT");
                String formatName = intent.getStringExtra ("SCAN_RESULT_FORMAT");
                processScan (contents, formatName);
            } else if (resultCode == RESULT_CANCELED || resultCode == 11) {
                //The user cancelled the scan
                finishThis();
            } else if (resultCode == 10) {
                scanSomething();
            }
        }
        // This check runs for every request code, so any child that returns 11 also closes this
        // activity.
        if (resultCode == 11) {
            finishThis();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Runs the purchase check and tick updates on a new single-thread executor. shutdown() after
     * the task is submitted lets the task finish and then lets the thread end. The runnable posted
     * back to the main thread does no work.
     */
    public void asyncIncTicks() {
        final Context ctx = getBaseContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here
                InAppConfig.getFullPurchasedAppWithDisk(ctx);
                Ads.syncTicks(ctx);
                Ads.incTicks(ctx);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //UI Thread work here
                    }
                });
            }
        });
        executor.shutdown();
    }
    private void processScan (String contents, String formatName)
    {
        // Without an "action" extra this defaults to 1, which falls through to the workbook lookup
        // in the last branch.
        int action = getIntent().getIntExtra("action", 1);
        // Action 5 only records a tick and scans again; the scanned text is not passed on.
        if (action==5) {
            asyncIncTicks();
            final int desp = CaptureActivity.getPosInArray(this, AppConfig.getWifiSend(this), R.array.wifi_send_options);
            scanSomething();
        } else if (action==4) {
            asyncIncTicks();
            // Position of the current wifi-send setting in wifi_send_options: 1 sends Enter, 2
            // sends Tab, 3 sends a space, and any other value sends nothing after the text.
            final int desp = CaptureActivity.getPosInArray(this, AppConfig.getWifiSend(this), R.array.wifi_send_options);
            try {
                // A null scan still sends an empty string, followed by the chosen terminator.
                if (contents==null) VNCManager.sendString("");
                else VNCManager.sendString(AppConfig.BarcodePostProcessing(this, contents, ""));
                if (desp==1) VNCManager.sendCharENTER();
                else if (desp==2) VNCManager.sendCharTAB();
                else if (desp==3) VNCManager.sendString(" ");
            } catch(Exception e) {
                // A send failure is only reported; the scan loop still continues below.
                AppConfig.toastError(this, R.string.error_no_wifi_trans);
            }
            scanSomething();
        } else if (action==6) {
            // Action 6 hands the processed barcode back through the static field and closes with
            // result code 1.
            AppConfig.barcode="";
            if (contents==null) {
                AppConfig.barcode = "";
            } else {
                AppConfig.barcode = AppConfig.BarcodePostProcessing(this, contents, "");
            }
            setResult(1);
            finishThis();
        } else if (action==3) {
            // Action 3 opens TestReadActivity with the same extras that onLoadFinished builds,
            // minus any workbook position.
            Intent intent = new Intent(getBaseContext(), TestReadActivity.class);
            intent.putExtra ("excel_file", AppConfig.getFichActual(getApplicationContext()));
            intent.putExtra ("excel_edit_mode", 0);
            intent.putExtra ("action", action);
            if (contents==null) {
                intent.putExtra ("barcode_format", "");
                intent.putExtra ("barcode_type", "");
                intent.putExtra ("barcode_contents", "");
            } else {
                intent.putExtra ("barcode_format", formatName);
                intent.putExtra ("barcode_type", "");
                intent.putExtra ("barcode_contents", AppConfig.BarcodePostProcessing(this, contents, ""));
            }
            intent.putExtra ("barcode_metadata", "");
            startActivityForResult (intent, 0);
        } else {
            // The bundle keys are plain strings that onCreateLoader reads back. Raw text and
            // display contents both get the scanned text, while format and type are empty.
            Bundle queryBundle = new Bundle();
            queryBundle.putSerializable ("rawResult.getText()", contents);
            queryBundle.putSerializable ("rawResult.getBarcodeFormat().toString()", "");
            queryBundle.putSerializable ("resultHandler.getDisplayContents().toString()", contents);
            queryBundle.putSerializable ("resultHandler.getType().toString()", "");
            // restartLoader rather than initLoader, so that each scan drops the previous loader's
            // data and runs a new lookup with this bundle.
            getLoaderManager().restartLoader(MY_LOADER, queryBundle, this);
        }
    }
    
    @Override
    public Loader<List> onCreateLoader(int id, Bundle bundle)
    {
        if (id==MY_LOADER) {
            return new ExcelFilePositionLoader(getApplicationContext()
                    , bundle.getString ("rawResult.getText()")
                    , bundle.getString ("resultHandler.getDisplayContents().toString()")
                    , bundle.getString ("rawResult.getBarcodeFormat().toString()")
                    , bundle.getString ("resultHandler.getType().toString()")
            );
        }
        return null;
    }
    
    @Override
    public void onLoadFinished (Loader<List> loader, List result)
    {
        // A null list is reported with the no-directory message and ends the activity.
        if (result==null) {
            toastError(this, R.string.err_no_directory);
            finishThis();
            return;
        }
        // The position stays -1 when element 0 is not a parsable number, which leads to the
        // not-found menu entry below.
        int excel_pos = -1;
        try {
            excel_pos = Integer.parseInt((String)result.get(0));
        } catch (Exception e) {}
        String resulto = (String)result.get(1);
        String resulto1 = (String)result.get(2);
        String barcode_format = (String)result.get(3);
        String barcode_type = (String)result.get(4);
        // The loader's error codes are tested before the sign check, so each gets its own message
        // instead of being treated as a plain not-found result.
        if (excel_pos==ExcelFilePositionLoader.error_nobarcode_defined) {
            toastError(this, R.string.error_nobarcode_defined);
            finishThis();
            return;
        } else if (excel_pos==ExcelFilePositionLoader.error_openexcelfailed) {
            toastError(this, R.string.error_openexcelfailed);
            finishThis();
            return;
        } else if (excel_pos==ExcelFilePositionLoader.error_outofmemory) {
            toastError(this, R.string.outofmemory);
            finishThis();
            return;
        }
        Intent intent;
        // A negative position opens menu entry 1003 with a beep; any other value opens 1004 and
        // passes the row position along.
        if (excel_pos<0) {
            intent = new Intent(getBaseContext(), MenuOptionActivity.class);
            intent.putExtra("menu_position", 1003);
            intent.putExtra("ITEM_FORM_BEEP", true);
        } else {
            intent = new Intent(getBaseContext(), MenuOptionActivity.class);
            intent.putExtra("menu_position", 1004);
            intent.putExtra("excel_pos", excel_pos);
            intent.putExtra("ITEM_FORM_BEEP", false);
        }
        intent.putExtra ("excel_file", AppConfig.getFichActual(getApplicationContext()));
        intent.putExtra ("excel_edit_mode", 0);
        intent.putExtra ("action", getIntent().getIntExtra("action", 1));
        // When element 2 is null, format and type are blanked and the raw text from element 1 is
        // post-processed without a format.
        if (resulto1==null) {
            intent.putExtra ("barcode_format", "");
            intent.putExtra ("barcode_type", "");
            intent.putExtra ("barcode_contents", AppConfig.BarcodePostProcessing(this, resulto, ""));
        } else {
            intent.putExtra ("barcode_format", barcode_format);
            intent.putExtra ("barcode_type", barcode_type);
            intent.putExtra ("barcode_contents", AppConfig.BarcodePostProcessing(this, resulto1, barcode_format));
        }
        intent.putExtra ("barcode_metadata", "");
        startActivityForResult (intent, 0);
    }
    
    /**
     * Shows the message as two consecutive long toasts.
     */
    private static void toastError (Activity activity, int msgId)
    {
        String msg = activity.getResources().getString(msgId);
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onLoaderReset(Loader<List> loader) {
    }
}
