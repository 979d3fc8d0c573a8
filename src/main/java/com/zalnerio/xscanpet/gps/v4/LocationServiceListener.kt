/*
 * Maps the LocationListener calls onto starting the wrapped intent as a foreground service and
 * stopping it with the same intent.
 */
package com.zalnerio.xscanpet.gps.v4

import android.content.Context
import android.content.Intent

class LocationServiceListener(
    private val context: Context,
    private val serviceIntent: Intent
) : LocationListener {

    override fun subscribeToLocationUpdates() {
        context.startForegroundService(serviceIntent)
    }

    override fun unsubscribeFromLocationUpdates() {
        context.stopService(serviceIntent)
    }

}
