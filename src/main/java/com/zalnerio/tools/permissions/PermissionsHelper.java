/*
 * Wraps Android runtime permission requests for camera, storage, accounts and fine location, for
 * activities and, for some permissions, for framework fragments. Most ask methods follow one path.
 * They check whether the permission is held. If it is not, they either show a one-button warning
 * dialog when the system says a rationale is due, or launch the system request directly. They
 * return the warning dialog or null, so the caller can tell which happened. A static counter
 * tracks pending system requests: request methods other than location increment it,
 * endOfAndroidDialog decrements it, and each warning dialog resets it to zero.
 */
package com.zalnerio.tools.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogMessage1Button;

/**
 * Every member is static, so the counter and flags are shared by all callers in the process.
 */
public class PermissionsHelper {



    // =============================================================================================
    // =============================================================================================
    //      Request Code
    // =============================================================================================
    // =============================================================================================

    public static final int PERMISSION_REQUEST_CAMERA = 10;
    /**
     * Request codes passed to requestPermissions and handed back with the grant results. Each
     * permission group has its own code. The basic set uses 15 for all of its permissions at once.
     */
    public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 11;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 12;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE = 13;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE = 14;
    public static final int PERMISSION_REQUEST_BASIC = 15;


    /**
     * Fragment tags under which the warning dialogs are shown, so the owner can find a dialog and
     * tell which request it stands for.
     */
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_CAMERA = "TAG_CALLBACK_PERMISSION_REQUEST_CAMERA";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_BASIC = "TAG_CALLBACK_PERMISSION_REQUEST_BASIC";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS = "TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED = "TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE = "TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE = "TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE";
    public static final String TAG_CALLBACK_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = "TAG_CALLBACK_PERMISSION_REQUEST_ACCESS_FINE_LOCATION";

    /**
     * Permissions requested together in one system call below API 30.
     */
    private static String[] BASIC_PERMISSIONS = { Manifest.permission.CAMERA
                                      , Manifest.permission.WRITE_EXTERNAL_STORAGE
                                      , Manifest.permission.READ_EXTERNAL_STORAGE
                                    };
    /**
     * Permission set used from API 30 on, where only camera is checked and requested as basic.
     */
    private static String[] BASIC_PERMISSIONS_A11 = { Manifest.permission.CAMERA };

    // =============================================================================================
    // =============================================================================================
    /**
     * Number of Android OS permission dialogs requested and not yet answered
     */
    private static int askingAndroidForPermissions = 0;
    public static boolean dontaskPermissionsNextTimeOnResume = false;



    // =============================================================================================
    // =============================================================================================
    //      DIALOG
    // =============================================================================================
    // =============================================================================================


    private static CustomDialog warningDialog(Activity fa, String title, String msg, String tag) {
        // A warning is shown instead of a system request, so the counter is cleared and
        // isAndroiddialogShowing reports false while this dialog is up.
        askingAndroidForPermissions = 0;
        // The dialog is added through the framework fragment manager under the given tag. Title,
        // message and the ok label go to newInstance together with drawable resources.
        FragmentTransaction ft = fa.getFragmentManager().beginTransaction();
        CustomDialog cd = CustomDialogMessage1Button.newInstance(R.drawable.dialogbox_shape_rect_material_red
                                  , com.zalnerio.xscanpet.R.drawable.ic_action_warning
                                  , title, msg
                                  , R.drawable.dialogbox_shape_rect_material_orange
                                  , com.zalnerio.xscanpet.R.drawable.ic_action_accept, 0, fa.getResources().getString(R.string.ok));
        cd.show(ft, tag);
        return cd;
    }

    private static CustomDialog warningDialog(Fragment fa, String title, String msg, String tag) {
        askingAndroidForPermissions = 0;
        FragmentTransaction ft = fa.getFragmentManager().beginTransaction();
        // Unlike the Activity overload, newInstance also receives the content_frame id as its
        // first argument. The dialog is shown through the fragment's own fragment manager.
        CustomDialog cd = CustomDialogMessage1Button.newInstance(R.id.content_frame
                                  , R.drawable.dialogbox_shape_rect_material_red
                                  , com.zalnerio.xscanpet.R.drawable.ic_action_warning
                                  , title, msg
                                  , R.drawable.dialogbox_shape_rect_material_orange
                                  , com.zalnerio.xscanpet.R.drawable.ic_action_accept, 0, fa.getResources().getString(R.string.ok));
        cd.show(ft, tag);
        return cd;
    }
    /**
     * Public variant of the Activity warning. It differs only in the fifth drawable passed to
     * newInstance, which is red here like the first one instead of orange.
     */
    public static CustomDialog warningFinishAppDialog(Activity fa, String title, String msg, String tag) {
        askingAndroidForPermissions = 0;
        FragmentTransaction ft = fa.getFragmentManager().beginTransaction();
        CustomDialog cd = CustomDialogMessage1Button.newInstance(R.drawable.dialogbox_shape_rect_material_red
                , com.zalnerio.xscanpet.R.drawable.ic_action_warning
                , title, msg
                , R.drawable.dialogbox_shape_rect_material_red
                , com.zalnerio.xscanpet.R.drawable.ic_action_accept, 0, fa.getResources().getString(R.string.ok));
        cd.show(ft, tag);
        return cd;
    }

    /**
     * Example: {GRANTED, GRANTED} gives true, {GRANTED, DENIED} stops at the second entry with
     * false, and an empty array gives false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }
    /**
     * Pairs with the single increment in each request method, so one call per answered request
     * brings the counter back to zero. The value is not clamped: an unmatched call leaves it
     * negative, and a negative value also reads as showing.
     */
    public static void endOfAndroidDialog() {
        askingAndroidForPermissions--;
    }
    public static void resetIsAndroiddialogShowing() {
        // Forces the counter to zero whatever requests are still pending.
        askingAndroidForPermissions = 0;
    }
    public static boolean isAndroiddialogShowing() {
        // Any nonzero value, positive or negative, reads as a system dialog still pending.
        return askingAndroidForPermissions != 0;
    }


    // =============================================================================================
    // =============================================================================================
    //      Camera
    // =============================================================================================
    // =============================================================================================

    public static  CustomDialog askCameraPermission(Activity fa) {
        // Returns null both when camera is already granted and when the system request was
        // launched. Only the rationale path returns a dialog.
        if (ActivityCompat.checkSelfPermission(fa, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return requestCameraPermissionDialog(fa);
        }
        return null;
    }
    private static CustomDialog requestCameraPermissionDialog(Activity fa) {
        // The system reports that a rationale is due after an earlier denial. In that case a
        // warning is shown and no request is made here, so the caller decides what follows the
        // dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.CAMERA)) {
            return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                    , fa.getResources().getString(R.string.permissions_basic_permissions)
                    , TAG_CALLBACK_PERMISSION_REQUEST_CAMERA);
        }
        // No rationale is due, so the system dialog is requested directly.
        requestCameraPermission(fa);
        return null;
    }
    public static void requestCameraPermission(Activity fa) {
        // Incremented before the call because the answer arrives later, through
        // onRequestPermissionsResult with code 10.
        askingAndroidForPermissions++;
        ActivityCompat.requestPermissions(fa,
                new String[]{Manifest.permission.CAMERA}
                , PERMISSION_REQUEST_CAMERA);
    }


    // =============================================================================================
    // =============================================================================================
    //      STORAGES
    // =============================================================================================
    // =============================================================================================

    public static  CustomDialog askWriteExternalStoragePermission(Activity fa) {
        // Same check, rationale and request path as camera. The warning reuses the
        // basic-permissions message with the write-storage tag.
        if (ActivityCompat.checkSelfPermission(fa, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return requestWriteExternalStoragePermissionDialog(fa);
        }
        return null;
    }
    private static CustomDialog requestWriteExternalStoragePermissionDialog(Activity fa) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                    , fa.getResources().getString(R.string.permissions_basic_permissions)
                    , TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE);
        }
        requestWriteExternalStoragePermission(fa);
        return null;
    }
    public static void requestWriteExternalStoragePermission(Activity fa) {
        // The answer comes back with code 13.
        askingAndroidForPermissions++;
        ActivityCompat.requestPermissions(fa,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE);
    }

    public static  CustomDialog askReadExternalStoragePermission(Activity fa) {
        // Same path for read storage. The answer comes back with code 14, and the warning uses the
        // basic-permissions message with the read-storage tag.
        if (ActivityCompat.checkSelfPermission(fa, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return requestReadExternalStoragePermissionDialog(fa);
        }
        return null;
    }
    private static CustomDialog requestReadExternalStoragePermissionDialog(Activity fa) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                    , fa.getResources().getString(R.string.permissions_basic_permissions)
                    , TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE);
        }
        requestReadExternalStoragePermission(fa);
        return null;
    }
    public static void requestReadExternalStoragePermission(Activity fa) {
        askingAndroidForPermissions++;
        ActivityCompat.requestPermissions(fa,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                , PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE);
    }



    // =============================================================================================
    // =============================================================================================
    //      Get Accounts
    // =============================================================================================
    // =============================================================================================
    public static CustomDialog askGetAccountsPermission(Activity fa) {
        // Activity and Fragment overloads follow the camera path.
        if (ActivityCompat.checkSelfPermission(fa, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return requestGetAccountsPermissionDialog(fa);
        }
        return null;
    }
    public static  CustomDialog askGetAccountsPermission(Fragment fa) {
        // The check goes through fa.getActivity(), so the fragment has to be attached for it to
        // have a context.
        if (ActivityCompat.checkSelfPermission(fa.getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return requestGetAccountsPermissionDialog(fa);
        }
        return null;
    }

    public static CustomDialog requestGetAccountsPermissionDialog(Activity fa) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.GET_ACCOUNTS)) {
            // The warning text is the accounts message rather than the basic one.
            return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                    , fa.getResources().getString(R.string.permissions_get_accounts)
                    , TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS);
        }
        requestGetAccountsPermission(fa);
        return null;
    }

    public static CustomDialog requestGetAccountsPermissionDialog(Fragment fa) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fa.getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            // Goes through the Fragment overload of warningDialog, so the dialog is shown by the
            // fragment's own fragment manager.
            return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                    , fa.getResources().getString(R.string.permissions_get_accounts)
                    , TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS);
        }
        requestGetAccountsPermission(fa);
        return null;
    }

    /**
     * The answer comes back to the activity with code 11.
     */
    public static void requestGetAccountsPermission(Activity fa) {
        askingAndroidForPermissions++;
        ActivityCompat.requestPermissions(fa,
                new String[]{Manifest.permission.GET_ACCOUNTS}
                , PERMISSION_REQUEST_GET_ACCOUNTS);
    }
    /**
     * Fragment.requestPermissions delivers the answer to the fragment's onRequestPermissionsResult
     * instead of the activity's. The counter is raised the same way as for activities.
     */
    public static void requestGetAccountsPermission(Fragment fa) {
        askingAndroidForPermissions++;
        fa.requestPermissions(
                new String[]{Manifest.permission.GET_ACCOUNTS}
                , PERMISSION_REQUEST_GET_ACCOUNTS);
    }

    /**
     * A plain check: it makes no request and leaves the counter unchanged.
     */
    public static boolean isGetAccountsPermissionGranted(Activity fa) {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.GET_ACCOUNTS);
    }
    public static boolean isGetAccountsPermissionGranted(Fragment fa) {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa.getActivity(), Manifest.permission.GET_ACCOUNTS);
    }


    // =============================================================================================
    // =============================================================================================
    //      Get Location
    // =============================================================================================
    // =============================================================================================

    public static void askAccessFineLocationPermission(Activity fa) {
        // Unlike the other groups, location shows no rationale dialog and does not touch the
        // counter, so isAndroiddialogShowing is unaffected while this system dialog is up. The
        // answer comes back with code 12.
        if (ActivityCompat.checkSelfPermission(fa, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(fa,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                    , PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public static void askAccessFineLocationPermission(Fragment fa) {
        if (ActivityCompat.checkSelfPermission(fa.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fragment variant. The answer goes to the fragment's onRequestPermissionsResult.
            fa.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                    , PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public static boolean isAccessFineLocationPermissionGranted(Activity fa) {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.ACCESS_FINE_LOCATION);
    }




    // =============================================================================================
    // =============================================================================================
    //      MULTI
    // =============================================================================================
    // =============================================================================================

    public static boolean areBasicPermissionsGranted(Activity fa) {
        // From API 30 (R), only camera counts as basic, matching BASIC_PERMISSIONS_A11, and the
        // storage state is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//30
            return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.CAMERA);
        } else {
            // Below API 30, all three must be granted. The && chain stops at the first one that is
            // missing.
            return     PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.CAMERA)
                    && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(fa, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public static CustomDialog askBasicPermissions(Activity fa) {
        // Returns null when the basic permissions are held or when the system request was
        // launched. Otherwise it returns the rationale warning.
        if (!areBasicPermissionsGranted(fa)) {
            return requestBasicPermissionsDialog(fa);
        }
        return null;
    }

    private static CustomDialog requestBasicPermissionsDialog(Activity fa) {
        // The same API 30 split as in areBasicPermissionsGranted decides which rationales are
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//30
            if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.CAMERA)) {
                return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                        , fa.getResources().getString(R.string.permissions_basic_permissions)
                        , TAG_CALLBACK_PERMISSION_REQUEST_BASIC);
            } else {
                requestBasicPermissions(fa);
                return null;
            }
        } else  {
            // Below API 30, a due rationale for any one of the three is enough to show the single
            // warning. No system request is made on that path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.CAMERA)
             || ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return warningDialog(fa, fa.getResources().getString(R.string.permissions_title)
                        , fa.getResources().getString(R.string.permissions_basic_permissions)
                        , TAG_CALLBACK_PERMISSION_REQUEST_BASIC);
            } else {
                requestBasicPermissions(fa);
                return null;
            }
        }
    }

    public static void requestBasicPermissions(Activity fa) {
        // One increment per call, even though the lower-API branch asks for three permissions in a
        // single system dialog. All of them share result code 15.
        askingAndroidForPermissions++;
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.R) {//30
            ActivityCompat.requestPermissions(fa, BASIC_PERMISSIONS_A11, PERMISSION_REQUEST_BASIC);
        } else {
            ActivityCompat.requestPermissions(fa,
                    BASIC_PERMISSIONS
                    , PERMISSION_REQUEST_BASIC);
        }
    }

    public static boolean isDynamicPermissionsActive() {
        // Returns true unconditionally; no version or state is checked.
        return true;
    }




}
