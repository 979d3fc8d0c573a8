/*
 * Stand-in for the cardslib library's Card (it.gmariotti.cardslib, not served by any registry),
 * written from the app's calls: a card inflates its inner layout into a frame and lets the
 * subclass fill it in setupInnerViewElements(parent = the frame, view = the inflated layout);
 * clicks and long clicks on the frame go to the card's listeners. Swiping is not offered.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Card {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnLongCardClickListener {
        boolean onLongClick(Card card, View view);
    }

    protected Context mContext;
    protected int mInnerLayout;
    protected String mId;
    protected boolean mSwipeable;
    private OnCardClickListener mOnClickListener;
    private OnLongCardClickListener mOnLongClickListener;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnLongClickListener(OnLongCardClickListener listener) {
        mOnLongClickListener = listener;
    }

    /** Fills the inner layout; parent holds view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /**
     * Stand-in's own: the card's view for a list row or a CardView, reusing convertView when it
     * was built for the same inner layout.
     */
    public View getView(ViewGroup parent, View convertView) {
        FrameLayout frame;
        if (convertView instanceof FrameLayout && Integer.valueOf(mInnerLayout).equals(convertView.getTag())) {
            frame = (FrameLayout) convertView;
        } else {
            frame = new FrameLayout(parent.getContext());
            frame.setTag(mInnerLayout);
            int pad = (int) (6 * parent.getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad, pad, pad);
            if (mInnerLayout != 0) {
                frame.addView(LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, frame, false));
            }
        }
        setupInnerViewElements(frame, frame.getChildCount() > 0 ? frame.getChildAt(0) : frame);
        frame.setOnClickListener(mOnClickListener == null ? null : v -> mOnClickListener.onClick(this, v));
        frame.setOnLongClickListener(mOnLongClickListener == null ? null : v -> mOnLongClickListener.onLongClick(this, v));
        frame.setClickable(mOnClickListener != null);
        frame.setLongClickable(mOnLongClickListener != null);
        return frame;
    }
}
