/*
 * Decides when to ask the user to rate the app and shows that request. Three values in the default
 * shared preferences keep the state across launches: the last day counted, a count of days, and an
 * opt-out flag. A caller first checks shouldShowRemember, which advances the count at most once
 * per calendar day. When it returns true, the caller calls showRemember. The dialog's buttons then
 * reset the count or set the opt-out flag, and the opt-out flag stops all further counting.
 */
package com.zalnerio.tools.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalnerio.scanpet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RememberComent {

    /**
     * Number of counted days that must be reached before the prompt is due. The check uses >=, so
     * starting from 0, the eleventh distinct day is the first one that returns true.
     */
    static int REMEMBER_EVERY = 11;
    /**
     * Application context saved by showRemember for the dialog's click listeners, which run after
     * showRemember has returned. It is static, so a later showRemember call replaces it.
     */
    static Context rememberContext;


    // =============================================================================================
    // =============================================================================================
    //      preferences
    // =============================================================================================
    // =============================================================================================

    public static String getRemenberLastDate(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is read as a String in the format that shouldShowRemember writes. The default
        // only has to differ from today's formatted date, so the first call counts a day.
        return settings.getString("RemenberLastDate", "01/01/2000");
    }
    public static String getRemenberLastDate(Activity activity) {
        // Reads the same preference as the Context overload, reached through the activity's base
        // context.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        return settings.getString("RemenberLastDate", "01/01/2000");
    }
    public static void setRemenberLastDate(Context context, String date) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RemenberLastDate", date);
        // commit writes synchronously, so the next read in shouldShowRemember, or on a later
        // launch, sees the new value.
        editor.commit();
    }

    public static int getRemenberTicks(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0, so counting starts on the first call that falls on a new day.
        return settings.getInt("RemenberTicks", 0);
    }
    public static void setRemenberTicks(Context context, int ticks) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("RemenberTicks", ticks);
        editor.commit();
    }

    public static boolean getRememberNoMore(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Once this is true, shouldShowRemember returns false without touching the stored date or
        // count.
        return settings.getBoolean("RememberNoMore", false);
    }
    public static void setRememberNoMore(Context context, boolean noMore) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("RememberNoMore", noMore);
        editor.commit();
    }




    // =============================================================================================
    // =============================================================================================
    //      code associated
    // =============================================================================================
    // =============================================================================================

    // Counts one tick per distinct day; asks once enough days have passed
    public static boolean shouldShowRemember(Context ctx) {

        boolean doShow = false;

        if (!getRememberNoMore(ctx)) {
            int rememberTicks = getRemenberTicks(ctx);
            String rememberLastDate = getRemenberLastDate(ctx);
            // Today is formatted as day/month/year using the device's default time zone and
            // locale. It is compared with the stored string by exact equality, so any other stored
            // string counts as a new day.
            String todayDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

            if (!rememberLastDate.equals(todayDate)) {
                // Both values are written only on a new day, so repeated calls on the same day
                // return false and leave the count unchanged. Example: stored ticks are 10 on a
                // new day, so 11 is stored and 11 >= 11 returns true. On each later new day the
                // count keeps rising and keeps returning true, until a dialog button resets it or
                // sets the opt-out.
                setRemenberLastDate(ctx, todayDate);
                setRemenberTicks(ctx, 1 + rememberTicks);
                if (1 + rememberTicks >= REMEMBER_EVERY) {
                    doShow = true;
                }
            }
        }

        return doShow;
    }


    static public void showRemember(Context context) {

        // All the strings are read from the passed context before the dialog is built. The
        // listeners below only use rememberContext.
        final String msg = context.getResources().getString(R.string.rate_app_msg);
        final String title = context.getResources().getString(R.string.rate_app_title);
        final String buttonNever = context.getResources().getString(R.string.rate_app_never_again);
        final String buttonMaybeLater = context.getResources().getString(R.string.rate_app_later);
        final String buttonOk = context.getResources().getString(R.string.rate_app_now);

        // Saved so the listeners have a context after this method returns. Because it is an
        // application context rather than an activity, the store intent below needs
        // FLAG_ACTIVITY_NEW_TASK.
        RememberComent.rememberContext = context.getApplicationContext();

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(buttonNever, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button carries the never-again label and sets the opt-out
                        // flag.
                        setRememberNoMore(RememberComent.rememberContext, true);
                    }})
                .setNeutralButton(buttonMaybeLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button resets the count to 0. With REMEMBER_EVERY at 11, the
                        // prompt is due again on the eleventh new day after this.
                        setRemenberTicks(RememberComent.rememberContext, 0);
                    }})
                .setNegativeButton(buttonOk, new DialogInterface.OnClickListener() {
                    // The negative button carries the rate-now label.
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme opens the store app's listing for this package. The
                        // opt-out flag is written after the attempt to start it.
                        Uri uri = Uri.parse("market://details?id=com.zalnerio.scanpet");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // Required because startActivity is called on the application context, not
                        // on an activity.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            rememberContext.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the store link.
                        }
                        setRememberNoMore(RememberComent.rememberContext, true);
                    }})
                .show();
    }



}
