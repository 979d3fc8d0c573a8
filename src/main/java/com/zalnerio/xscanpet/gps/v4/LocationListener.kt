/*
 * Contract for starting and stopping location updates, implemented by LocationServiceListener.
 */
package com.zalnerio.xscanpet.gps.v4

interface LocationListener {
    fun subscribeToLocationUpdates()
    fun unsubscribeFromLocationUpdates()
}
