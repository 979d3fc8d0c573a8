/*
 * Animates a panel's vertical translation between its resting place and one panel height past the
 * chosen edge, with state as the only record of where the panel is going. show() and hide() set
 * the state at once and start a 300 ms slide. Listeners are told only when a slide completes, with
 * 0 and VISIBLE or with 100 and GONE.
 */
package com.zalnerio.tools.customviews.slideup;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Slides a panel view in from the bottom (or top) edge with show() and out again with hide().
 * Listeners hear the slide percentage (0 shown, 100 hidden) and the visibility when a slide ends.
 */
public class SlideUp {

    public enum State {
        HIDDEN, SHOWED
    }

    public interface Listener {
        void onSlide(float percent);

        void onVisibilityChanged(int visibility);
    }

    private static final long DURATION_MS = 300L;

    private final View view;
    private final List<Listener> listeners;
    private final boolean fromBottom;
    /**
     * The target state is set when a slide starts, not when it ends, so a repeated show() or
     * hide() during its own slide returns at once.
     */
    private State state;

    private SlideUp(Builder builder) {
        view = builder.view;
        listeners = builder.listeners;
        // Any gravity other than Gravity.TOP slides from the bottom.
        fromBottom = builder.gravity != Gravity.TOP;
        state = builder.startState;
        // The start state is applied without animation or listener calls.
        view.setVisibility(state == State.SHOWED ? View.VISIBLE : View.GONE);
    }

    public void show() {
        if (state == State.SHOWED) {
            return;
        }
        state = State.SHOWED;
        view.setVisibility(View.VISIBLE);
        // Each show starts from the full off-screen offset, even if a hide was still under way.
        view.setTranslationY(distance());
        // Cancelling the running slide skips its end action, so listeners never hear about a slide
        // that was reversed.
        view.animate().cancel();
        view.animate().translationY(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                notifyEnd(0f, View.VISIBLE);
            }
        });
    }

    /** Hides the panel; a panel already hidden or hiding stays as it is, without a new call. */
    public void hide() {
        if (state == State.HIDDEN) {
            return;
        }
        state = State.HIDDEN;
        view.animate().cancel();
        view.animate().translationY(distance()).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The panel becomes GONE only after the slide, so it stays visible while it moves
                // out.
                view.setVisibility(View.GONE);
                notifyEnd(100f, View.GONE);
            }
        });
    }

    private float distance() {
        // A panel not laid out yet has height 0, so the screen height is used instead, e.g. on the
        // first show() of a panel that started GONE.
        int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        // Positive values move down: below the bottom edge, or above the top edge for Gravity.TOP.
        return fromBottom ? h : -h;
    }

    private void notifyEnd(float percent, int visibility) {
        for (Listener l : listeners) {
            l.onSlide(percent);
            l.onVisibilityChanged(visibility);
        }
    }

    public static class Builder {
        private final View view;
        private final List<Listener> listeners = new ArrayList<>();
        private State startState = State.HIDDEN;
        private int gravity = Gravity.BOTTOM;

        public Builder(View view) {
            this.view = view;
        }

        public Builder withListeners(Listener... listeners) {
            this.listeners.addAll(Arrays.asList(listeners));
            return this;
        }

        /** Kept for the callers; the panel writes no log. */
        public Builder withLoggingEnabled(boolean enabled) {
            return this;
        }

        public Builder withStartState(State state) {
            startState = state;
            return this;
        }

        public Builder withStartGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public SlideUp build() {
            return new SlideUp(this);
        }
    }
}
