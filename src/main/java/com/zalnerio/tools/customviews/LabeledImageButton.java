package com.zalnerio.tools.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A labelled button (text plus a compound drawable from the layout) with its own enabled state:
 * DisableButton() greys it out and makes isEnabled() false, but clicks still reach the listeners,
 * which check isEnabled() themselves (e.g. to explain why the action is unavailable).
 * setOn()/setOff() switch the connect/disconnect look through the activated state
 * (state_activated in the layout's drawables): setOn() = "connect", setOff() = "disconnect".
 */
public class LabeledImageButton extends Button {

    private boolean disabled;

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void EnableButton() {
        disabled = false;
        setAlpha(1f);
    }

    public void DisableButton() {
        disabled = true;
        setAlpha(0.4f);
    }

    @Override
    public boolean isEnabled() {
        return !disabled && super.isEnabled();
    }

    public void setOn() {
        setActivated(false);
    }

    public void setOff() {
        setActivated(true);
    }
}
