package com.zalnerio.xscanpet;

/**
 * Told by VNCManager, on the UI thread, that the VNC session dropped; the implementer starts a
 * new session.
 */
public interface VNCCallBack {
    void stopTasksAndRunNewSession();
}
