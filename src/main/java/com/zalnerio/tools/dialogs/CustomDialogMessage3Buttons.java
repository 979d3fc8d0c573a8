package com.zalnerio.tools.dialogs;

/**
 * Message dialog with three buttons: the first answers (false, "OK_1"), the second
 * (false, "OK_2"), the third cancels.
 */
public class CustomDialogMessage3Buttons extends CustomDialog {

    public static CustomDialogMessage3Buttons newInstance(int titleBg, int titleIcon, String title,
            String message, int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text,
            int b3Bg, int b3Icon, int b3Anim, String b3Text) {
        return newInstance(0, titleBg, titleIcon, title, message, b1Bg, b1Icon, b1Anim, b1Text,
                b2Bg, b2Icon, b2Anim, b2Text, b3Bg, b3Icon, b3Anim, b3Text);
    }

    /** fragmentId: container whose fragment gets the answer (R.id.content_frame). */
    public static CustomDialogMessage3Buttons newInstance(int fragmentId, int titleBg, int titleIcon,
            String title, String message, int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text,
            int b3Bg, int b3Icon, int b3Anim, String b3Text) {
        return init(new CustomDialogMessage3Buttons(), fragmentId, titleBg, titleIcon, title, message,
                b1Bg, b1Icon, b1Anim, b1Text, b2Bg, b2Icon, b2Anim, b2Text, b3Bg, b3Icon, b3Anim, b3Text);
    }
}
