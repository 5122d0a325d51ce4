package com.fentafen.arworld.feature.whereanythingis.ar

import com.fentafen.arworld.core.data.geo.GeoMath
import com.fentafen.arworld.core.data.model.Poi
import dev.romainguy.kotlin.math.Float3
import kotlin.math.cos
import kotlin.math.sin

/** A POI chosen for display: its distance from the user and its placement in AR space. */
data class VisibleMarker(
    val poi: Poi,
    val distanceMeters: Double,
    val position: Float3,
)

object PoiMarkerCalculator {
    /**
     * Keeps the POIs whose category is active and whose distance lies between the two radii,
     * and places each one. The AR session looks along -Z with [heading] as its compass azimuth,
     * so a POI at bearing b lies at b - heading from -Z, clockwise (towards +X).
     */
    fun computeVisibleMarkers(
        latitude: Double,
        longitude: Double,
        pois: List<Poi>,
        minRadiusKm: Double,
        radiusKm: Double,
        activeCategoryIds: Set<String>,
        heading: Float,
    ): List<VisibleMarker> = pois.mapNotNull { poi ->
        if (poi.category.id !in activeCategoryIds) return@mapNotNull null
        val distance = GeoMath.distanceMeters(latitude, longitude, poi.latitude, poi.longitude)
        if (distance < minRadiusKm * 1000 || distance > radiusKm * 1000) return@mapNotNull null
        val angle = Math.toRadians(
            GeoMath.bearingDegrees(latitude, longitude, poi.latitude, poi.longitude) - heading
        )
        VisibleMarker(
            poi,
            distance,
            Float3((distance * sin(angle)).toFloat(), 0f, (-distance * cos(angle)).toFloat())
        )
    }
}
