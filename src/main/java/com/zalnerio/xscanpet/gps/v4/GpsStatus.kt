/*
 * Two GPS states, each with an integer message defaulting to 1 or 0.
 */
package com.zalnerio.xscanpet.gps.v4

sealed class GpsStatus {
    data class Enabled( val message : Int = 1 ): GpsStatus()
    data class Disabled( val message : Int = 0 ): GpsStatus()
}
