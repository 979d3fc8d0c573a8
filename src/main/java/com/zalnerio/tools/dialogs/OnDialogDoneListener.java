package com.zalnerio.tools.dialogs;

/**
 * Receives the answer of a CustomDialog: the tag given to show(), whether it was cancelled (last
 * button, back key or a tap outside) and the message (typed text, "OK_1"/"OK_2", or "").
 */
public interface OnDialogDoneListener {
    void onDialogDone(String tag, boolean cancelled, CharSequence message);
}
