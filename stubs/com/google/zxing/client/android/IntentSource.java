/*
 * Stand-in for the zxing Android client's IntentSource (the client app is not published as a
 * library). CaptureActivity only ever sets NONE: it is always started by the app itself.
 */
package com.google.zxing.client.android;

public enum IntentSource {
    NONE
}
