package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base of the app's dialogs. Every parameter lives in the arguments, so the dialog survives
 * recreation. The view is built in code: a header (background, icon, title), a scrolling body
 * (message, then an optional text field or help layout) and a row of buttons, each given as a
 * group of background, icon, animation (0 = none) and text (null = icon only).
 * Answers go to OnDialogDoneListener.onDialogDone(tag, cancelled, message): to the fragment in the
 * container id passed first to newInstance (0 = none), otherwise to the host activity.
 * The first button answers cancelled=false; with two or more buttons the last one answers
 * cancelled=true, as do the back key and a tap outside. With three buttons the first two answer
 * "OK_1" and "OK_2". The buttons carry android.R.id.button1 (first), button3 (middle) and
 * button2 (last), the field android.R.id.edit.
 */
public class CustomDialog extends DialogFragment {

    private EditText field;
    private boolean answered;

    public CustomDialog() {
    }

    /** Fills the common arguments. buttons: groups of (int bg, int icon, int anim, String text). */
    static <T extends CustomDialog> T init(T dialog, int fragmentId, int titleBg, int titleIcon,
            String title, String message, Object... buttons) {
        Bundle args = new Bundle();
        int n = buttons.length / 4;
        int[] res = new int[n * 3];
        String[] texts = new String[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 3; j++) {
                res[i * 3 + j] = (Integer) buttons[i * 4 + j];
            }
            texts[i] = (String) buttons[i * 4 + 3];
        }
        args.putInt("fragmentId", fragmentId);
        args.putIntArray("header", new int[] {titleBg, titleIcon});
        args.putString("title", title);
        args.putString("message", message);
        args.putIntArray("buttons", res);
        args.putStringArray("texts", texts);
        dialog.setArguments(args);
        return dialog;
    }

    /** Adds a text field: label above it (may be null), suffix after it (may be null or ""). */
    static <T extends CustomDialog> T withField(T dialog, String label, String text, String suffix) {
        Bundle args = dialog.getArguments();
        args.putString("label", label);
        args.putString("field", text == null ? "" : text);
        args.putString("suffix", suffix == null ? "" : suffix);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act = getActivity();
        Bundle args = getArguments();
        int pad = dp(12);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);

        int[] header = args.getIntArray("header");
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, pad, pad, pad);
        if (header[0] != 0) head.setBackgroundResource(header[0]);
        if (header[1] != 0) {
            ImageView icon = new ImageView(act);
            icon.setImageResource(header[1]);
            head.addView(icon);
        }
        TextView title = new TextView(act);
        title.setId(android.R.id.title);
        title.setText(args.getString("title"));
        title.setTextSize(20);
        title.setPadding(pad, 0, 0, 0);
        head.addView(title);
        root.addView(head);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad * 2, pad, pad * 2, pad);
        if (args.getString("message") != null) {
            TextView message = new TextView(act);
            message.setId(android.R.id.message);
            message.setText(args.getString("message"));
            message.setTextSize(16);
            body.addView(message);
        }
        if (args.containsKey("field")) {
            if (args.getString("label") != null) {
                TextView label = new TextView(act);
                label.setText(args.getString("label"));
                label.setPadding(0, pad, 0, 0);
                body.addView(label);
            }
            LinearLayout line = new LinearLayout(act);
            line.setGravity(Gravity.CENTER_VERTICAL);
            field = new EditText(act);
            field.setId(android.R.id.edit);
            field.setSingleLine(true);
            field.setText(args.getString("field"));
            line.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView suffix = new TextView(act);
            suffix.setText(args.getString("suffix"));
            line.addView(suffix);
            body.addView(line);
        }
        addContent(body);
        ScrollView scroll = new ScrollView(act);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(pad, 0, pad, pad);
        int[] res = args.getIntArray("buttons");
        String[] texts = args.getStringArray("texts");
        final int n = texts.length;
        for (int i = 0; i < n; i++) {
            View button;
            LinearLayout.LayoutParams lp;
            String text = texts[i];
            if (text == null && res[i * 3 + 1] == 0) text = act.getString(android.R.string.ok);
            if (text == null) {
                ImageButton image = new ImageButton(act);
                image.setImageResource(res[i * 3 + 1]);
                button = image;
                lp = new LinearLayout.LayoutParams(dp(56), dp(56));
                lp.setMargins(pad, pad, pad, 0);
            } else {
                Button plain = new Button(act);
                plain.setText(text);
                plain.setCompoundDrawablesWithIntrinsicBounds(res[i * 3 + 1], 0, 0, 0);
                button = plain;
                lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.setMargins(pad / 2, pad, pad / 2, 0);
            }
            if (res[i * 3] != 0) button.setBackgroundResource(res[i * 3]);
            button.setId(i == 0 ? android.R.id.button1 : i == n - 1 ? android.R.id.button2 : android.R.id.button3);
            final int which = i;
            button.setOnClickListener(v -> {
                boolean cancelled = n > 1 && which == n - 1;
                String answer = cancelled ? "" : n == 3 ? "OK_" + (which + 1) : answer();
                dismissAllowingStateLoss();
                report(cancelled, answer);
            });
            row.addView(button, lp);
            if (res[i * 3 + 2] != 0) button.startAnimation(AnimationUtils.loadAnimation(act, res[i * 3 + 2]));
        }
        root.addView(row);

        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(true, "");
    }

    /** Hook for the body below the message (help layouts). */
    void addContent(LinearLayout body) {
    }

    /** What the accepting button answers: the typed text plus the suffix, or "" without a field. */
    String answer() {
        return field == null ? "" : field.getText().toString() + getArguments().getString("suffix");
    }

    int dp(int value) {
        return (int) (value * getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void report(boolean cancelled, String message) {
        if (answered) return;
        answered = true;
        Object target = getActivity();
        int fragmentId = getArguments().getInt("fragmentId");
        if (fragmentId != 0 && getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(fragmentId);
            if (fragment instanceof OnDialogDoneListener) target = fragment;
        }
        if (target instanceof OnDialogDoneListener) {
            ((OnDialogDoneListener) target).onDialogDone(getTag(), cancelled, message);
        }
    }
}
