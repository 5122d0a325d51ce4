/*
 * Spherical-earth helpers that turn two latitude/longitude pairs in degrees into a great-circle
 * distance and an initial compass bearing; both are pure functions of their four arguments.
 */
package com.fentafen.arworld.core.data.geo

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    /**
     * Mean Earth radius; every distance scales linearly with it.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle (haversine) distance in metres. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // Haversine term, between 0 and 1; it is 0 for identical points.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    /** Initial bearing from the first point to the second, in degrees clockwise from north, 0 until 360. */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        // atan2 returns -180..180, so adding 360 and taking the remainder maps, e.g., -90 (due
        // west) to 270 and leaves 90 as 90.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
