/*
 * Runs a lifecycle service that builds its own fused location client and a balanced-power request
 * in onCreate, and asks to be restarted if killed. Its callback only prints received locations.
 * The coordinates that GPSToolsV4 exposes come from that object's own callback. The companion
 * flags can be read anywhere but set only inside this class, and onDestroy clears both before
 * removing the callback.
 */
package com.zalnerio.xscanpet.gps.v4

import android.annotation.SuppressLint
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LifecycleService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationService : LifecycleService() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest

    /**
     * Only logs each batch; nothing is stored.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            println("New Coordinates Received: %s" + locationResult.locations)
        }
    }

    companion object {
        var isServiceRunning = false
            private set
        var isTrackingRunning = false
            private set
    }

    override fun onCreate() {
        super.onCreate()

        //configuration here
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Uses the older create and setter API: a 5000 ms interval at balanced power, separate
        // from the high-accuracy request in GPSToolsV4.
        locationRequest = LocationRequest.create()
        locationRequest.interval = 5000

        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        println("Tracking service getting started")
        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // pass a null intent, which the nullable parameter accepts.
        return START_STICKY
    }

    /**
     * Callbacks run on the calling thread's looper. A SecurityException becomes an
     * IllegalStateException, and isTrackingRunning is set only after the request call returns
     * normally.
     */
    @SuppressLint("MissingPermission")
    private fun registerForLocationTracking() {
        println("Registering location update listener")
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
        } catch (e: SecurityException) {
            println("Error when registerLocationUpdates()")
            throw IllegalStateException("Error when registerLocationUpdates()")
        }
        isTrackingRunning = true
    }

    private fun unregisterFromLocationTracking() {
        println("Unregistering location update listener")
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: SecurityException) {
            println("Error when unregisterLocationUpdated()")
            throw IllegalStateException("Error when unregisterLocationUpdated()")
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * The flags are cleared before removal, so they read false even if removal throws, and that
     * IllegalStateException then escapes onDestroy after super.onDestroy has already run.
     */
    override fun onDestroy() {
        super.onDestroy()

        println("Service is destroyed now")
        isTrackingRunning = false
        isServiceRunning = false

        unregisterFromLocationTracking()
    }
}
