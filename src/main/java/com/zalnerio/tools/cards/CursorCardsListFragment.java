package com.zalnerio.tools.cards;

import android.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Base of the card-list screens shown in content_frame. Subclasses find their list and progress
 * containers in setListContainer/setProgressContainer, call onCreateView(root) right after
 * inflating, and switch between them with displayList()/hideList(); a visible progress container
 * means "busy". The host activity asks onBackPressed() (false = busy, stay) and showHelp().
 */
public abstract class CursorCardsListFragment extends Fragment {

    protected View mListContainer;
    protected View mProgressContainer;

    public abstract void setListContainer(View root);

    public abstract void setProgressContainer(View root);

    /** Finds both containers in the inflated root and turns the options menu on. */
    public void onCreateView(View root) {
        setHasOptionsMenu(true);
        setListContainer(root);
        setProgressContainer(root);
    }

    /** Hides the progress container and shows the list. */
    public void displayList() {
        show(mListContainer, mProgressContainer, false);
    }

    /** Shows the progress container and hides the list. */
    public void hideList(boolean animate) {
        show(mProgressContainer, mListContainer, animate);
    }

    private void show(View shown, View hidden, boolean animate) {
        if (animate && getActivity() != null) {
            if (shown != null) shown.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            if (hidden != null) hidden.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        }
        if (shown != null) shown.setVisibility(View.VISIBLE);
        if (hidden != null) hidden.setVisibility(View.GONE);
    }

    /** true: nothing running, the host may leave; false: busy, stay. */
    public boolean onBackPressed() {
        return true;
    }

    public void showHelp() {
    }
}
