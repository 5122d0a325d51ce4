/*
 * Unit tests for the non-UI rules: marker filtering and placement, the slider's kilometre curve,
 * GeoMath's distance and bearing, and the repository's Success and Failure results from a local
 * HTTP server serving files from a temporary directory.
 */
package com.fentafen.arworld

import com.fentafen.arworld.core.data.geo.GeoMath
import com.fentafen.arworld.core.data.model.Category
import com.fentafen.arworld.core.data.model.Poi
import com.fentafen.arworld.core.data.repository.PoiFetchResult
import com.fentafen.arworld.core.data.repository.RemotePoiRepository
import com.fentafen.arworld.feature.whereanythingis.ar.PoiMarkerCalculator
import com.fentafen.arworld.feature.whereanythingis.ui.radiusKmToSliderPosition
import com.fentafen.arworld.feature.whereanythingis.ui.sliderPositionToRadiusKm
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun markersKeepActiveCategoriesInsideTheRadiusRangeAndTurnByHeading() {
        val cafe = Category("cafe", "Кафе", "#C62828")
        // At the equator 0.009° of longitude is about 1000 m due east. 0.0009° of latitude is
        // about 100 m, inside the 0.5 km inner radius, and 0.09° about 10 km, beyond the 5 km
        // outer one. The park shares the east spot but its category is inactive.
        val pois = listOf(Poi("east", "", 0.0, 0.009, cafe), Poi("near", "", 0.0009, 0.0, cafe),
            Poi("far", "", 0.09, 0.0, cafe), Poi("park", "", 0.0, 0.009, cafe.copy(id = "park")))
        fun place(heading: Float) = PoiMarkerCalculator.computeVisibleMarkers(0.0, 0.0, pois, 0.5, 5.0, setOf("cafe"), heading)
        // Heading 0: bearing 90 gives a 90° angle, so x = 1000 · sin 90 ≈ 1000 and z ≈ 0.
        val east = place(0f).single()
        assertEquals("east", east.poi.id)
        assertEquals(1000.0, east.distanceMeters, 1.0)
        assertEquals(1000f, east.position.x, 1f)
        // Heading 90 makes the angle 0, so the POI sits straight ahead at z ≈ -1000.
        assertEquals(-1000f, place(90f).single().position.z, 1f)
    }

    @Test
    fun sliderPositionsAndKilometresAreEachOthersInverse() {
        assertEquals(0.0, sliderPositionToRadiusKm(0f), 0.0)
        // Round trips through both functions must return each km value within 1e-5.
        for (km in listOf(0.0, 0.6, 10.0, 50.0)) assertEquals(km, sliderPositionToRadiusKm(radiusKmToSliderPosition(km)), 1e-5)
    }

    @Test
    fun geoMathMeasuresGreatCircleDistanceAndBearing() {
        // One degree of longitude at 60° latitude is half the equatorial 111 195 m, about 55 597
        // m.
        assertEquals(55_597.0, GeoMath.distanceMeters(60.0, 0.0, 60.0, 1.0), 30.0)
        // Due west gives atan2 -90, which wraps to 270; due south gives 180.
        assertEquals(270.0, GeoMath.bearingDegrees(0.0, 0.0, 0.0, -1.0), 1e-6)
        assertEquals(180.0, GeoMath.bearingDegrees(1.0, 0.0, 0.0, 0.0), 1e-6)
    }

    @Test
    fun repositoryFetchesThePoisAndFailsOnEveryBrokenAnswer() = runBlocking {
        val dir = Files.createTempDirectory("feed").toFile()
        File("stubs/poi-server/pois.json").copyTo(File(dir, "pois.json"))
        // Truncated JSON.
        File(dir, "malformed.json").writeText("[{\"id\": \"1\",")
        // The category lacks its colour field, so decoding must fail.
        File(dir, "nofield.json").writeText(
            """[{"id":"1","name":"a","latitude":0,"longitude":0,"category":{"id":"cafe","displayName":"Кафе"}}]"""
        )
        val server = PoiServer.start(dir)
        val base = "http://localhost:${server.address.port}"
        // Each fetch first points the shared endpoint at a path on this server.
        fun fetch(path: String) = runBlocking { RemotePoiRepository.endpoint = base + path; RemotePoiRepository.fetchAll() }
        try {
            assertEquals(5, (fetch("/pois.json") as PoiFetchResult.Success).pois.size)
            for (path in listOf("/missing.json", "/malformed.json", "/nofield.json")) {
                assertTrue(path, fetch(path) is PoiFetchResult.Failure)
            }
        } finally {
            server.stop(0)
        }
        // With the server stopped the connection fails, which also comes back as a Failure.
        assertTrue(fetch("/pois.json") is PoiFetchResult.Failure)
    }
}
