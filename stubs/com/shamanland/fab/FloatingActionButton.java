/*
 * Stand-in for com.shamanland:fab's FloatingActionButton (not served by any registry), written
 * from the app's calls: the app only uses it as an image button (android:src in the layouts,
 * click listeners, visibility and animations), so it is a plain ImageButton.
 */
package com.shamanland.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
