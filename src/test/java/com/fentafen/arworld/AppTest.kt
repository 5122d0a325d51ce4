package com.fentafen.arworld

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.fentafen.arworld.core.data.repository.RemotePoiRepository
import com.fentafen.arworld.feature.whereanythingis.permissions.REQUIRED_AR_PERMISSIONS
import com.fentafen.arworld.feature.whereanythingis.ui.radiusKmToSliderPosition
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock

/** The app as MainActivity joins it, with the POI feed's stand-in (stubs/poi-server) on localhost. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = PoiServer.start(File("stubs/poi-server"))
    private val app get() = rule.activity.application
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    init {
        RemotePoiRepository.endpoint = "http://localhost:${server.address.port}/pois.json"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun openArScreen() {
        rule.onNodeWithText("Где Что Где").performClick()
        rule.waitForIdle()
    }

    private fun grantAndOpen() {
        shadowOf(app).grantPermissions(*REQUIRED_AR_PERMISSIONS)
        openArScreen()
    }

    private fun fix(latitude: Double, longitude: Double) {
        // Two seconds on, so the fix clears the listener's minimum interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.waitForIdle()
    }

    /** A rotation-vector reading of a device lying flat whose top points at [azimuth] degrees. */
    private fun compass(azimuth: Float) {
        val half = Math.toRadians(-azimuth / 2.0).toFloat()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(floatArrayOf(0f, 0f, sin(half), cos(half))).build())
        rule.waitForIdle()
    }

    private fun addCompass() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))

    private fun marker(name: String) = rule.onAllNodesWithText(name)[0]

    private fun placementZ(name: String): Float {
        val state = marker(name).fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        return Regex("z=(\\S+)\\)").find(state)!!.groupValues[1].toFloat()
    }

    private fun showAllMarkers() {
        addCompass()
        grantAndOpen()
        fix(55.7558, 37.6173)
        compass(90f)
        rule.waitUntil(5000) { shown("ГУМ") > 0 }
    }

    private fun thumb(index: Int, km: Double) {
        val thumbs = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[index].performSemanticsAction(SemanticsActions.SetProgress) { it(radiusKmToSliderPosition(km)) }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun startsHomeOpensArScreenAndComesBack() {
        rule.onNodeWithText("Где Что Где").assertExists()
        openArScreen()
        rule.onNodeWithContentDescription("Назад").assertExists()
        rule.onNodeWithText("Разрешить").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithContentDescription("Назад").assertDoesNotExist()
        rule.onNodeWithText("Где Что Где").assertExists()
    }

    /** Answers the pending permission request as the system does; no names means it was cancelled. */
    private fun answer(names: Array<String>, results: IntArray) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(REQUIRED_AR_PERMISSIONS, request.requestedPermissions)
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(rule.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
    }

    @Test
    fun permissionPromptRequestsAndShowsArViewOnlyWhenAllAreGranted() {
        openArScreen()
        rule.onNodeWithText("Разрешить").performClick()
        answer(REQUIRED_AR_PERMISSIONS, intArrayOf(0, PackageManager.PERMISSION_DENIED, 0))
        rule.onNodeWithText("Разрешить").performClick()
        answer(emptyArray(), IntArray(0))
        rule.onNodeWithText("Разрешить").performClick()
        shadowOf(app).grantPermissions(*REQUIRED_AR_PERMISSIONS)
        answer(REQUIRED_AR_PERMISSIONS, IntArray(3))
        rule.onNodeWithText("Разрешить").assertDoesNotExist()
        rule.onNodeWithText("Радиус: 0.0 – 10.0 км").assertExists()
    }

    @Test
    fun spinnerShowsUntilTheFeedAnswersEvenWithAFailure() {
        val silent = ServerSocket(0)
        RemotePoiRepository.endpoint = "http://localhost:${silent.localPort}/pois.json"
        grantAndOpen()
        rule.onNodeWithText("Разрешить").assertDoesNotExist()
        rule.onNode(spinner).assertExists()
        silent.close()
        rule.waitUntil(5000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun markersShowOnlyOnceFixCompassAndPoisAreAllThere() {
        addCompass()
        grantAndOpen()
        rule.waitUntil(5000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        fix(55.7558, 37.6173)
        assertEquals(0, shown("ГУМ"))
        compass(90f)
        rule.waitUntil(5000) { shown("ГУМ") == 1 }
        rule.onNode(hasText("ГУМ") and hasText("300 м")).assertExists()
        rule.onNode(hasText("Кафе Пушкин") and hasText("500 м")).assertExists()
        rule.onNode(hasText("Парк Зарядье") and hasText("1.0 км")).assertExists()
        rule.onNode(hasText("Музей Москвы") and hasText("3.0 км")).assertExists()
        assertEquals(0, shown("Музей ВДНХ"))
        // Heading 90: the shop due east lies straight ahead (-Z), the park due south behind it.
        assertTrue(placementZ("ГУМ") < -290f)
        assertTrue(placementZ("Парк Зарядье") > -10f)
    }

    @Test
    fun anchorMovesOnlyPast200MetresAndTheFirstHeadingIsKept() {
        showAllMarkers()
        fix(55.7567, 37.6173)
        rule.onNode(hasText("ГУМ") and hasText("300 м")).assertExists()
        compass(270f)
        assertTrue(placementZ("ГУМ") < -290f)
        fix(55.7468, 37.6173)
        rule.onNode(hasText("ГУМ") and hasText("1.0 км")).assertExists()
        rule.onNode(hasText("Парк Зарядье") and hasText("0 м")).assertExists()
    }

    @Test
    fun tappingMarkersSelectsSwitchesAndClearsTheInfoCard() {
        showAllMarkers()
        marker("ГУМ").performClick()
        assertEquals(2, shown("Магазины"))
        marker("ГУМ").performClick()
        assertEquals(1, shown("Магазины"))
        marker("ГУМ").performClick()
        marker("Кафе Пушкин").performClick()
        assertEquals(1, shown("Магазины"))
        assertEquals(2, shown("Кафе"))
        rule.onRoot().performTouchInput { click(Offset(10f, height - 10f)) }
        assertEquals(1, shown("Кафе"))
        assertEquals(1, shown("Кафе Пушкин"))
    }

    @Test
    fun controlPanelFiltersByRadiusAndCategoryAndFoldsItsList() {
        showAllMarkers()
        thumb(1, 2.0)
        rule.onNodeWithText("Радиус: 0.0 – 2.0 км").assertExists()
        assertEquals(0, shown("Музей Москвы"))
        assertEquals(1, shown("ГУМ"))
        thumb(0, 0.6)
        assertEquals(0, shown("ГУМ"))
        assertEquals(0, shown("Кафе Пушкин"))
        assertEquals(1, shown("Парк Зарядье"))
        rule.onNodeWithText("Парки").performClick()
        assertEquals(0, shown("Парк Зарядье"))
        rule.onNodeWithText("Парки").performClick()
        assertEquals(1, shown("Парк Зарядье"))
        rule.onNodeWithText("Категории ▲").performClick()
        assertEquals(0, shown("Парки"))
        rule.onNodeWithText("Категории ▼").performClick()
        assertEquals(1, shown("Парки"))
    }
}
