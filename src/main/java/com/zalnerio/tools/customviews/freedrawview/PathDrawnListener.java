package com.zalnerio.tools.customviews.freedrawview;

/**
 * Told by FreeDrawView when a finger starts a stroke and when the stroke is finished.
 */
public interface PathDrawnListener {

    void onNewPathDrawn();

    void onPathStart();
}
