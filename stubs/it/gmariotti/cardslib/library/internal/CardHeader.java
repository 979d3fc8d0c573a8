/*
 * Stand-in for the cardslib library's CardHeader (not served by any registry), written from the
 * app's calls: a header inflates its inner layout and lets the subclass fill it in
 * setupInnerViewElements(parent = the frame, view = the inflated layout).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CardHeader {

    protected Context mContext;
    protected int mInnerLayout;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /** Stand-in's own: builds the header's view inside parent's context. */
    public View getView(ViewGroup parent) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, frame, false);
        frame.addView(view);
        setupInnerViewElements(frame, view);
        return frame;
    }
}
