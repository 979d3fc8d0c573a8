/*
 * Builds a one-button message dialog by handing every display argument to CustomDialog's init,
 * which returns the new dialog typed as this class. How the answer reaches its listener is handled
 * entirely by that base class.
 */
package com.zalnerio.tools.dialogs;

/**
 * Message dialog with one accepting button (cancelled=false, message "").
 */
public class CustomDialogMessage1Button extends CustomDialog {

    public static CustomDialogMessage1Button newInstance(int titleBg, int titleIcon, String title,
            String message, int b1Bg, int b1Icon, int b1Anim, String b1Text) {
        // The short form passes fragmentId 0 and keeps every other argument unchanged.
        return newInstance(0, titleBg, titleIcon, title, message, b1Bg, b1Icon, b1Anim, b1Text);
    }

    /** fragmentId: container whose fragment gets the answer (R.id.content_frame). */
    public static CustomDialogMessage1Button newInstance(int fragmentId, int titleBg, int titleIcon,
            String title, String message, int b1Bg, int b1Icon, int b1Anim, String b1Text) {
        return init(new CustomDialogMessage1Button(), fragmentId, titleBg, titleIcon, title, message,
                b1Bg, b1Icon, b1Anim, b1Text);
    }
}
