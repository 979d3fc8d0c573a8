package com.zalnerio.tools.dialogs;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Help dialog: a title, the given help layout as body and one closing OK button. Its answer
 * (tag "DIALOG_HELP") goes to the fragment in fragmentId, which ignores it.
 */
public class CustomDialogHelp extends CustomDialog {

    public static CustomDialogHelp newInstance(int fragmentId, String title, int layoutRes) {
        return help(new CustomDialogHelp(), fragmentId, title, layoutRes);
    }

    static <T extends CustomDialog> T help(T dialog, int fragmentId, String title, int layoutRes) {
        init(dialog, fragmentId, 0, 0, title, null, 0, 0, 0, null);
        dialog.getArguments().putInt("layout", layoutRes);
        return dialog;
    }

    @Override
    void addContent(LinearLayout body) {
        LayoutInflater.from(getActivity()).inflate(getArguments().getInt("layout"), body);
    }
}
