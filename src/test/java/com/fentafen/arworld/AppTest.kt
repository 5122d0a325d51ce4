/*
 * Drives the whole app under Robolectric through its Compose UI. A local HTTP server serves the
 * POI feed, and location fixes, compass readings and permission answers are injected through
 * Robolectric shadows. Each test starts at MainActivity's home screen, opens the AR screen and
 * checks what appears by text and semantics. The server starts per test instance, and its port is
 * written into RemotePoiRepository's shared endpoint before the activity launches. Marker tests
 * follow a set order: permissions and feed, then a fix, then a compass heading.
 */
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** The app as MainActivity joins it, with the POI feed's stand-in (stubs/poi-server) on localhost. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * Launches MainActivity for each test, after the instance's fields and init block have run.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Serves the files under stubs/poi-server over HTTP; its bound port is read from
     * server.address.
     */
    private val server = PoiServer.start(File("stubs/poi-server"))
    /**
     * Getters, so each use reads the activity the rule created.
     */
    private val app get() = rule.activity.application
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Matches the indeterminate progress indicator shown while the feed loads.
     */
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /**
     * Runs at construction, before the rule launches the activity, so the app's first fetch
     * already goes to this test's server.
     */
    init {
        RemotePoiRepository.endpoint = "http://localhost:${server.address.port}/pois.json"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Clicks the first match, since a name such as a category can appear on more than one node.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    /**
     * Returns a count rather than asserting existence, so tests can check for 0, 1 or 2
     * appearances.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Requires a single node that matches both the name and the formatted distance.
     */
    private fun marker(name: String, distance: String) = rule.onNode(hasText(name) and hasText(distance)).assertExists()

    private fun open(granted: Boolean = true) {
        // Granting before the tap means the AR screen finds the permissions on its first
        // composition; granted = false leaves the permission prompt up.
        if (granted) shadowOf(app).grantPermissions(*REQUIRED_AR_PERMISSIONS)
        tap("Где Что Где")
        rule.waitForIdle()
    }

    private fun fix(latitude: Double, longitude: Double) {
        // Two seconds on, so the fix clears the listener's minimum interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Goes through the shadow LocationManager to listeners registered for the GPS provider,
        // such as the one rememberUserLocation adds.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        rule.waitForIdle()
    }

    /** A rotation-vector reading of a device lying flat whose top points at [azimuth] degrees. */
    private fun compass(azimuth: Float) {
        // The reading is a turn about the vertical axis by -azimuth as a unit quaternion (x, y, z,
        // w). For 90 the half angle is -45°, giving (0, 0, -0.707, 0.707), which getOrientation
        // reads back as azimuth 90.
        val half = Math.toRadians(-azimuth / 2.0).toFloat()
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
        val values = floatArrayOf(0f, 0f, sin(half), cos(half))
        // Reaches only listeners already registered with the shadow SensorManager, so the sensor
        // has to exist before the screen opens.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        rule.waitForIdle()
    }

    private fun placementZ(name: String): Float {
        val state = rule.onAllNodesWithText(name)[0].fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        // Takes the text after "z=" up to the next ")" in the label's state description as the
        // placement's z.
        return Regex("z=(\\S+)\\)").find(state)!!.groupValues[1].toFloat()
    }

    private fun showAllMarkers() {
        // Added before opening, so the heading listener finds a rotation-vector sensor to register
        // with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        open()
        // Waits up to 5 s for the feed fetch to finish.
        rule.waitUntil(5000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        fix(55.7558, 37.6173)
        // A fix alone shows no markers while the heading is still unknown.
        assertEquals(0, shown("ГУМ"))
        // Heading 90: the device faces east.
        compass(90f)
    }

    /** Answers the pending permission request as the system does; no names means it was cancelled. */
    private fun answer(names: Array<String>, results: IntArray) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Confirms that the screen asked for exactly the required permissions, in order, before
        // answering.
        assertArrayEquals(REQUIRED_AR_PERMISSIONS, request.requestedPermissions)
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // Delivers the answer through the activity's result dispatch under the identifier Activity
        // uses for permission requests, so the registered callback receives it.
        shadowOf(rule.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
    }

    @Test
    fun startsHomeOpensArScreenAndComesBack() {
        open(granted = false)
        // After navigating, the feature's name appears on exactly one node.
        assertEquals(1, shown("Где Что Где"))
        rule.onNodeWithContentDescription("Назад").performClick()
        // Back leaves the AR screen, so its permission prompt is gone.
        assertEquals(0, shown("Разрешить"))
        tap("Где Что Где")
    }

    @Test
    fun permissionPromptShowsArViewOnlyWhenAllAreGranted() {
        open(granted = false)
        tap("Разрешить")
        // 0 is PERMISSION_GRANTED, so here one of the three is denied and the prompt must stay.
        answer(REQUIRED_AR_PERMISSIONS, intArrayOf(0, PackageManager.PERMISSION_DENIED, 0))
        tap("Разрешить")
        answer(emptyArray(), IntArray(0))
        tap("Разрешить")
        // The shadow grant comes first, because the screen may check the real permission state as
        // well as the answer; IntArray(3) is three zeros, all granted.
        shadowOf(app).grantPermissions(*REQUIRED_AR_PERMISSIONS)
        answer(REQUIRED_AR_PERMISSIONS, IntArray(3))
        assertEquals(0, shown("Разрешить"))
        // The control panel's default radius label shows the AR view is up.
        assertEquals(1, shown("Радиус: 0.0 – 10.0 км"))
    }

    @Test
    fun spinnerShowsUntilTheFeedAnswersEvenWithAFailure() {
        // Binds a free port but never accepts, so the connection waits in the backlog with no
        // reply and the spinner stays.
        val silent = ServerSocket(0)
        RemotePoiRepository.endpoint = "http://localhost:${silent.localPort}/pois.json"
        open()
        assertEquals(0, shown("Разрешить"))
        rule.onNode(spinner).assertExists()
        // Closing the socket makes the pending fetch fail; the spinner must still go away.
        silent.close()
        rule.waitUntil(5000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun markersShowForPoisInRangeOnceFixCompassAndFeedAreThere() {
        showAllMarkers()
        marker("ГУМ", "300 м")
        marker("Кафе Пушкин", "500 м")
        marker("Парк Зарядье", "1.0 км")
        marker("Музей Москвы", "3.0 км")
        // Under the default radius range this museum stays hidden.
        assertEquals(0, shown("Музей ВДНХ"))
        // Heading 90: the shop due east lies straight ahead (-Z), the park due south to the right.
        assertTrue(placementZ("ГУМ") < -290f)
        assertTrue(placementZ("Парк Зарядье") > -10f)
    }

    @Test
    fun anchorMovesOnlyPast200MetresAndTheFirstHeadingIsKept() {
        showAllMarkers()
        // About 100 m north (0.0009° of latitude): the distance stays 300 м, so the anchor did not
        // move.
        fix(55.7567, 37.6173)
        marker("ГУМ", "300 м")
        // A new heading of 270 still leaves ГУМ straight ahead, since the first heading is kept.
        compass(270f)
        assertTrue(placementZ("ГУМ") < -290f)
        // 0.009° south of the start is about 1 km, past 200 m, so distances are now measured from
        // here: ГУМ 1.0 км, the park 0 м.
        fix(55.7468, 37.6173)
        marker("ГУМ", "1.0 км")
        marker("Парк Зарядье", "0 м")
    }

    @Test
    fun tappingMarkersSelectsSwitchesAndClearsTheInfoCard() {
        showAllMarkers()
        tap("ГУМ")
        // The count includes the panel's category chip, so 2 means the info card shows as well. A
        // second tap on the same marker closes it.
        assertEquals(2, shown("Магазины"))
        tap("ГУМ")
        assertEquals(1, shown("Магазины"))
        tap("ГУМ")
        tap("Кафе Пушкин")
        assertEquals(1, shown("Магазины"))
        assertEquals(2, shown("Кафе"))
        // A tap near the bottom-left corner hits no marker, which clears the selection.
        rule.onRoot().performTouchInput { click(Offset(10f, height - 10f)) }
        assertEquals(1, shown("Кафе"))
    }

    @Test
    fun controlPanelFiltersByRadiusAndCategoryAndFoldsItsList() {
        showAllMarkers()
        // The range slider's two thumbs carry SetProgress; index 1 is the outer one, set to 0.2,
        // the position for 2 km.
        val thumbs = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(radiusKmToSliderPosition(2.0)) }
        assertEquals(1, shown("Радиус: 0.0 – 2.0 км"))
        assertEquals(listOf(1, 0), listOf(shown("ГУМ"), shown("Музей Москвы")))
        // Inner thumb to 0.6 km (position about 0.11), dropping ГУМ at 300 m and the cafe at 500
        // m.
        thumbs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(radiusKmToSliderPosition(0.6)) }
        assertEquals(listOf(0, 0, 1), listOf(shown("ГУМ"), shown("Кафе Пушкин"), shown("Парк Зарядье")))
        // A chip tap switches its category off, and a second tap switches it back on.
        tap("Парки")
        assertEquals(0, shown("Парк Зарядье"))
        tap("Парки")
        assertEquals(1, shown("Парк Зарядье"))
        // ▲ marks the expanded list; tapping it folds the chips away.
        tap("Категории ▲")
        assertEquals(0, shown("Парки"))
        tap("Категории ▼")
        assertEquals(1, shown("Парки"))
    }
}
