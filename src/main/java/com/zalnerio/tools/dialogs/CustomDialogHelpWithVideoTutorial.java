/*
 * Extends the help dialog: at creation it stores two tutorial urls in the arguments, and when the
 * body is built it adds a row of play buttons below the inflated help layout. The urls travel only
 * in the arguments bundle, so addContent reads them back from there.
 */
package com.zalnerio.tools.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Help dialog with up to two tutorial buttons under the help layout: each opens its url with
 * ACTION_VIEW; a null url gives no button.
 */
public class CustomDialogHelpWithVideoTutorial extends CustomDialogHelp {

    public static CustomDialogHelpWithVideoTutorial newInstance(String title, int layoutRes,
            String url1, String url2) {
        // The short form passes fragmentId 0 and otherwise matches the full factory.
        return newInstance(0, title, layoutRes, url1, url2);
    }

    public static CustomDialogHelpWithVideoTutorial newInstance(int fragmentId, String title,
            int layoutRes, String url1, String url2) {
        CustomDialogHelpWithVideoTutorial dialog =
                help(new CustomDialogHelpWithVideoTutorial(), fragmentId, title, layoutRes);
        // Both urls are stored, nulls included, so the array always has two entries; addContent
        // skips the null ones.
        dialog.getArguments().putStringArray("urls", new String[] {url1, url2});
        return dialog;
    }

    @Override
    void addContent(LinearLayout body) {
        // The help layout is inflated first, so the button row lands below it in the body.
        super.addContent(body);
        LinearLayout row = new LinearLayout(getActivity());
        for (final String url : getArguments().getStringArray("urls")) {
            if (url == null) continue;
            ImageButton video = new ImageButton(getActivity());
            video.setImageResource(android.R.drawable.ic_media_play);
            video.setContentDescription(url);
            // If no app can open the url, the exception is printed instead of thrown, and the
            // dialog stays open.
            video.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            row.addView(video);
        }
        // The row is added even when both urls are null, which leaves an empty row.
        body.addView(row);
    }
}
