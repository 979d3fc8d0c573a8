package com.zalnerio.tools.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts for the whole app. Error and OK toasts are long (showErrorToastShort is short) and carry
 * a cancel or accept icon where the platform still lets a text toast be decorated (before
 * Android 11). Any thread may call them; the toast is shown on the main thread. A null context
 * shows nothing.
 */
public class ToastTools {

    public static void showErrorToast(Context ctx, int resId) {
        if (ctx != null) showErrorToast(ctx, ctx.getString(resId));
    }

    public static void showErrorToast(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_cancel, 1);
    }

    public static void showErrorToastShort(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_SHORT, com.zalnerio.xscanpet.R.drawable.ic_action_cancel, 1);
    }

    public static void showOkToast(Context ctx, int resId) {
        if (ctx != null) showOkToast(ctx, ctx.getString(resId));
    }

    public static void showOkToast(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_accept, 1);
    }

    public static void showInfoToast(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_LONG, 0, 1);
    }

    /**
     * duration: 0 short, 1 or more long; position: 0 top, 1 bottom, 2 centre; flag: always true
     * at every call site and not used.
     */
    public static void showStyledToast(Context ctx, int resId, int duration, int iconRes,
            int position, boolean flag) {
        if (ctx != null) showStyledToast(ctx, ctx.getString(resId), duration, iconRes, position, flag);
    }

    public static void showStyledToast(Context ctx, String text, int duration, int iconRes,
            int position, boolean flag) {
        show(ctx, text, duration >= 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, iconRes, position);
    }

    private static void show(final Context ctx, final String text, final int length,
            final int iconRes, final int position) {
        if (ctx == null) return;
        Runnable r = () -> {
            Toast toast = Toast.makeText(ctx, text, length);
            if (position == 0) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
            if (position == 2) toast.setGravity(Gravity.CENTER, 0, 0);
            View view = toast.getView();
            TextView message = view == null ? null : (TextView) view.findViewById(android.R.id.message);
            if (message != null && iconRes != 0) {
                message.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                message.setCompoundDrawablePadding(12);
            }
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
