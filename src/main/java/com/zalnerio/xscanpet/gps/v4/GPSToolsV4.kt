/*
 * Keeps one app-wide GPS fix in latitude and longitude. gpsInit builds a high-accuracy fused
 * location request whose callback overwrites both fields, starts LocationService, and registers
 * for updates when fine location permission is held. The init flag guards against repeat setup.
 * onPause and gpsEnd remove the updates, gpsEnd also stops the service and zeroes the coordinates,
 * and onStop only clears the flag.
 */
package com.zalnerio.xscanpet.gps.v4

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.zalnerio.xscanpet.AppConfig
import com.zalnerio.xscanpet.R
import java.util.concurrent.TimeUnit

object GPSToolsV4 {

    /**
     * Assigned only inside gpsInit; stopTracking runs only while init is true, so these are set
     * before they are read.
     */
    @JvmStatic
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    @JvmStatic
    private lateinit var locationRequest: LocationRequest
    @JvmStatic
    private lateinit var locationCallback: LocationCallback
    /**
     * 0.0 means no fix yet or tracking ended: gpsInit and gpsEnd reset both, and only the location
     * callback writes other values.
     */
    @JvmStatic
    var longitude: Double = 0.0
    @JvmStatic
    var latitude: Double = 0.0
    /**
     * True from a completed setup until onPause, onStop or gpsEnd clears it; while it is true,
     * gpsInit does nothing.
     */
    @JvmStatic
    private var init = false


    @JvmStatic
    fun gpsInit( act : Activity, appctx : Context? ) {
        try {
            if (!init) {
                longitude = 0.0
                latitude = 0.0
                if (!init) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(act)

                    val updateInterval = TimeUnit.SECONDS.toMillis(5) // location update every 5 seconds
                    val intervalLimitedFastest = TimeUnit.SECONDS.toMillis(3) // at least 3 seconds between updates
                    val intervalLimitedMaxUpdateDelayMillis = TimeUnit.SECONDS.toMillis(5) // at most 5 seconds of delay

                    // Fixes arrive about every 5 s, never closer than 3 s apart, and are held at
                    // most 5 s before delivery; the first fix is not delayed to wait for high
                    // accuracy.
                    locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, updateInterval)
                        .setWaitForAccurateLocation(false)
                        .setMinUpdateIntervalMillis(intervalLimitedFastest)
                        .setMaxUpdateDelayMillis(intervalLimitedMaxUpdateDelayMillis)
                        .build()

                    locationCallback = object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            // A batch can hold several fixes and each overwrites the previous one,
                            // so the last in the list wins.
                            for (location in locationResult.locations){
                                latitude    = location.latitude
                                longitude   = location.longitude
                            }
                        }
                    }

                    // The service starts before init is set. If anything above throws, the catch
                    // leaves init false, so the next call retries the whole setup. It is a plain
                    // start: the service never calls startForeground, and gpsEnd stops it when the
                    // form pauses.
                    act.startService(Intent(act, LocationService::class.java))
                    init = true
                }

                // This check sits inside the init guard and init is already true here, so if
                // permission is missing, later gpsInit calls skip the request until the flag is
                // cleared.
                if( ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    fusedLocationClient.requestLocationUpdates( locationRequest, locationCallback, null)
            }
        } catch (e: Exception) { init = false; e.printStackTrace() }
    }

    @JvmStatic
    fun gpsOnCreate(appctx: Context?) {

    }

    @JvmStatic
    fun gpsOnStart(act: Activity, appctx: Context?) {

    }


    @JvmStatic
    fun gpsOnResume(act: Activity?) {

    }


    /**
     * Stops the service even when tracking was not running; the coordinates are zeroed after the
     * try, so they reset even if removing updates throws.
     */
    @JvmStatic
    fun gpsEnd(act : Activity, appctx : Context?) {
        try {
            if(init) {
                stopTracking ()
                init = false
            }
            act.stopService(Intent(act, LocationService::class.java))
        } catch (e: Exception) { e.printStackTrace() }
        longitude   = 0.0
        latitude    = 0.0
    }

    @JvmStatic
    private fun stopTracking() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        init = false
    }


    /**
     * Removes updates but leaves the service running and the last coordinates readable.
     */
    @JvmStatic
    fun onPause( act : Activity? ) {
        try {
            if( init ) {
                stopTracking()
                init = false
            }
        } catch (e : Exception) { e.printStackTrace() }
    }

    /**
     * Only clears the flag: updates are not removed, and the next gpsInit repeats the whole setup.
     */
    @JvmStatic
    fun onStop(act: Activity ) {
        try {
            init = false
        } catch (e : Exception) { e.printStackTrace() }
    }


    // True when any configured column stores a longitude or latitude
    @JvmStatic
    fun gpsNeeded( ctx: Context) : Boolean {
        // Returns true at the first column whose data_type equals either resource string; any
        // exception yields false.
        try {
            for( i in AppConfig.excelCols.indices ) {
                if (AppConfig.excelCols[i].data_type == ctx.resources.getString(R.string.db_type_longitude)
                    || AppConfig.excelCols[i].data_type == ctx.resources.getString(R.string.db_type_latitude)){
                    return true
                }
            }
        } catch (e : Exception) {}
        return false
    }
}
