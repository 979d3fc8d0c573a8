package com.zalnerio.xscanpet.cloud;

/**
 * Keys of the cloud services.
 */
public class CloudConfig {

    /**
     * Dropbox app key (the key of the app registered with Dropbox). It must match the
     * db-&lt;key&gt; scheme of com.dropbox.core.android.AuthActivity in the manifest, where the
     * Dropbox sign-in comes back to the app. This one is a placeholder: put the registered key in
     * both places.
     */
    public static final String Dropbox_appKey = "xscanpetappkey";
}
