/*
 * Builds a two-button message dialog through CustomDialog's init. The second button's background,
 * icon, animation and text follow the first button's values in the same order. The two factories
 * differ only in fragmentId.
 */
package com.zalnerio.tools.dialogs;

/**
 * Message dialog with an accepting button (cancelled=false, message "") and a cancelling one.
 */
public class CustomDialogMessage2Buttons extends CustomDialog {

    public static CustomDialogMessage2Buttons newInstance(int titleBg, int titleIcon, String title,
            String message, int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text) {
        // fragmentId 0 is passed on; all twelve display values keep their order.
        return newInstance(0, titleBg, titleIcon, title, message, b1Bg, b1Icon, b1Anim, b1Text,
                b2Bg, b2Icon, b2Anim, b2Text);
    }

    /** fragmentId: container whose fragment gets the answer (R.id.content_frame). */
    public static CustomDialogMessage2Buttons newInstance(int fragmentId, int titleBg, int titleIcon,
            String title, String message, int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text) {
        return init(new CustomDialogMessage2Buttons(), fragmentId, titleBg, titleIcon, title, message,
                b1Bg, b1Icon, b1Anim, b1Text, b2Bg, b2Icon, b2Anim, b2Text);
    }
}
