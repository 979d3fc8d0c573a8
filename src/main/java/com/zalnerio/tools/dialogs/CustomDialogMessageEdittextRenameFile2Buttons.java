package com.zalnerio.tools.dialogs;

/**
 * Rename dialog: the stem is editable, the suffix (".xls", ".xlsx" or "") is shown after it, and
 * accepting answers stem + suffix to the fragment in fragmentId (R.id.content_frame).
 */
public class CustomDialogMessageEdittextRenameFile2Buttons extends CustomDialog {

    public static CustomDialogMessageEdittextRenameFile2Buttons newInstance(int fragmentId,
            int titleBg, int titleIcon, String title, String message, String stem, String suffix,
            int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text) {
        return withField(init(new CustomDialogMessageEdittextRenameFile2Buttons(), fragmentId,
                titleBg, titleIcon, title, message, b1Bg, b1Icon, b1Anim, b1Text,
                b2Bg, b2Icon, b2Anim, b2Text), null, stem, suffix);
    }
}
