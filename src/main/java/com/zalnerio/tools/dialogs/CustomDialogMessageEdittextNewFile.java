package com.zalnerio.tools.dialogs;

/**
 * New-file name dialog, answering to the host activity: the stem is editable, the suffix
 * (".xls", ".xlsx" or "") is shown after it, and accepting answers stem + suffix, or "" for a
 * blank stem (which the host refuses as a blank name).
 */
public class CustomDialogMessageEdittextNewFile extends CustomDialog {

    public static CustomDialogMessageEdittextNewFile newInstance(int titleBg, int titleIcon,
            String title, String message, String label, String stem, String suffix,
            int b1Bg, int b1Icon, int b1Anim, String b1Text,
            int b2Bg, int b2Icon, int b2Anim, String b2Text) {
        return withField(init(new CustomDialogMessageEdittextNewFile(), 0, titleBg, titleIcon,
                title, message, b1Bg, b1Icon, b1Anim, b1Text, b2Bg, b2Icon, b2Anim, b2Text),
                label, stem, suffix);
    }

    @Override
    String answer() {
        String name = super.answer();
        return name.trim().equals(getArguments().getString("suffix").trim()) ? "" : name;
    }
}
