/*
 * Robolectric tests for SceneView helpers the app uses: picking the upward plane under the camera,
 * ray-plane distance, scale-edit evaluation and yaw extraction, the editing-feedback state's
 * listener lifecycle, forwarding touches to an embedded Android View, and mapping hits on a view
 * node to view pixels. ARCore's Plane, Frame and Camera are subclassed with fixed answers, so no
 * AR session is needed.
 */
package io.github.sceneview

import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.fentafen.arworld.MainActivity
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import io.github.sceneview.ar.scene.CenterPlaneFinder
import io.github.sceneview.ar.scene.rayPlaneDistance
import io.github.sceneview.gesture.NodeEditingFeedbackState
import io.github.sceneview.gesture.NodeEditingKind
import io.github.sceneview.gesture.NodeScaleEdit
import io.github.sceneview.gesture.NodeScaleLimit
import io.github.sceneview.gesture.evaluateScaleEdit
import io.github.sceneview.gesture.quaternionYawDegrees
import io.github.sceneview.gesture.rememberNodeEditingFeedback
import io.github.sceneview.node.Node
import io.github.sceneview.node.ViewTouchForwarder
import io.github.sceneview.node.shouldMirrorX
import io.github.sceneview.node.viewTouchPixels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A plane at height y whose tracking state, type, parent and polygon test are fixed by the
     * constructor.
     */
    private class TestPlane(
        y: Float,
        val inPolygon: Boolean = true,
        val state: TrackingState = TrackingState.TRACKING,
        val kind: Plane.Type = Plane.Type.HORIZONTAL_UPWARD_FACING,
        val parent: Plane? = null,
    ) : Plane() {
        val pose: Pose = Pose.makeTranslation(0f, y, 0f)
        override fun getTrackingState() = state
        override fun getType() = kind
        override fun getSubsumedBy() = parent
        override fun getCenterPose() = pose
        override fun isPoseInPolygon(pose: Pose) = inPolygon
    }

    /** A camera 5 m up looking straight down. */
    private fun frame(state: TrackingState = TrackingState.TRACKING) = object : Frame() {
        override fun getCamera() = object : Camera() {
            override fun getTrackingState() = state
            // In x, y, z, w order this is a -90° turn about X, which points the camera's -Z view
            // axis straight down.
            override fun getDisplayOrientedPose() =
                Pose(floatArrayOf(0f, 5f, 0f), floatArrayOf(-0.70710677f, 0f, 0f, 0.70710677f))
        }
    }

    @Test
    fun centerPlaneIsTheNearestUsableUpwardPlaneHitInsideItsPolygon() {
        val floor = TestPlane(0f)
        // Each decoy fails one rule: outside its polygon, paused, subsumed by floor, or vertical.
        // The one at 6 m lies above the camera at 5 m, so the downward ray never meets it, and
        // floor is the one left.
        val planes = listOf(
            TestPlane(4f, inPolygon = false), TestPlane(3f, state = TrackingState.PAUSED),
            TestPlane(2f, parent = floor), TestPlane(1f, kind = Plane.Type.VERTICAL), TestPlane(6f), floor,
        )
        assertSame(floor, CenterPlaneFinder.find(frame(), planes))
        // No plane while the camera itself is not tracking.
        assertNull(CenterPlaneFinder.find(frame(TrackingState.PAUSED), planes))
        // Without floor, nothing qualifies.
        assertNull(CenterPlaneFinder.find(frame(), planes.dropLast(1)))
        val up = Float3(0f, 1f, 0f)
        // A ray from 5 m straight down meets the y = 0 plane at distance 5.
        assertEquals(5f, rayPlaneDistance(Float3(0f, 5f, 0f), -up, Float3(), up)!!, 1e-6f)
        // A horizontal ray runs parallel to the plane and gives null.
        assertNull(rayPlaneDistance(Float3(0f, 5f, 0f), Float3(1f, 0f, 0f), Float3(), up))
        // Starting below the plane and heading further down, the hit would lie behind the origin,
        // so the result is null.
        assertNull(rayPlaneDistance(-up, -up, Float3(), up))
    }

    @Test
    fun editingFeedbackFollowsItsNodeWhileComposed() {
        val first = Node()
        val second = Node()
        val node = mutableStateOf(first)
        val shown = mutableStateOf(true)
        lateinit var state: NodeEditingFeedbackState
        // The content composes only while shown is true and reads node.value, so changing either
        // one drives the effect in rememberNodeEditingFeedback.
        compose.runOnUiThread { compose.activity.setContent { if (shown.value) state = rememberNodeEditingFeedback(node.value) } }
        compose.waitForIdle()
        // Calls every listener registered on the first node, as an editing gesture would.
        first.editingListeners.forEach {
            it.onEditingPressed(first)
            it.onEditingBegin(first, NodeEditingKind.Rotate)
            it.onRotationEdited(first, 15f)
            it.onPositionEdited(first, Float3(1f, 2f, 3f))
            // Scale 1 times 1.5, inside 0.5..2, proposes 1.5 on every axis.
            it.onScaleEdited(first, evaluateScaleEdit(Float3(1f, 1f, 1f), 1.5f, 0.5f..2f))
        }
        assertTrue(state.isPressed)
        assertEquals(NodeEditingKind.Rotate, state.activeEdit)
        assertEquals(15f, state.yawDeltaDegrees)
        assertEquals(Float3(1f, 2f, 3f), state.worldPosition)
        assertEquals(Float3(1.5f, 1.5f, 1.5f), state.scaleEdit!!.proposed)
        first.editingListeners.forEach {
            it.onEditingEnd(first, NodeEditingKind.Rotate)
            it.onEditingReleased(first)
        }
        assertFalse(state.isPressed)
        assertNull(state.activeEdit)
        // remember(node) builds a fresh state for second, and the recomposition stores it in
        // state.
        node.value = second
        compose.waitForIdle()
        // The old node's listener was removed; the new node holds exactly the new state.
        assertTrue(first.editingListeners.isEmpty())
        assertEquals(listOf(state), second.editingListeners)
        shown.value = false
        compose.waitForIdle()
        // Leaving composition disposes the effect and removes the last listener.
        assertTrue(second.editingListeners.isEmpty())
    }

    @Test
    fun scaleEditsApplyInRangeAndReportTheLimitOtherwise() {
        val one = Float3(1f, 1f, 1f)
        // 1.5 fits 0.6..2 and is applied with no limit.
        assertEquals(NodeScaleEdit(1.5f, one * 1.5f, true, null), evaluateScaleEdit(one, 1.5f, 0.6f..2f))
        // 3 exceeds 2, so the edit is refused and reports Max.
        assertEquals(NodeScaleEdit(3f, one * 3f, false, NodeScaleLimit.Max), evaluateScaleEdit(one, 3f, 0.6f..2f))
        // Factor 1 on (0.5, 1, 4): x lies below 0.6 and z above 2, and the reported limit is Min.
        assertEquals(NodeScaleLimit.Min, evaluateScaleEdit(Float3(0.5f, 1f, 4f), 1f, 0.6f..2f).limit)
        // (0, 0.7071, 0, 0.7071) is a 90° turn about Y, read as yaw 90; the identity quaternion
        // reads as 0.
        assertEquals(90f, quaternionYawDegrees(Quaternion(0f, 0.70710677f, 0f, 0.70710677f)), 1e-3f)
        assertEquals(0f, quaternionYawDegrees(Quaternion()), 0f)
    }

    /**
     * Records each touch it receives as "action@x" and accepts or refuses all of them alike.
     */
    private class TargetView(val accepts: Boolean) : View(ApplicationProvider.getApplicationContext()) {
        val seen = mutableListOf<String>()
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            seen += "${event.actionMasked}@${event.x}"
            return accepts
        }
    }

    /**
     * Raw events sit at 99, 99; forwarded events carry the hit's x, while cancels keep 99.
     */
    private fun event(action: Int) = MotionEvent.obtain(0L, 0L, action, 99f, 99f, 0)

    @Test
    fun touchForwarderOwnsAcceptedStreamsAndCancelsLeftOnes() {
        val view = TargetView(true)
        val forwarder = ViewTouchForwarder(view)
        // DOWN at 1 starts an owned stream, and MOVE at 2 follows it.
        assertTrue(forwarder.onHit(event(ACTION_DOWN), 1f, 0f))
        assertTrue(forwarder.onHit(event(ACTION_MOVE), 2f, 0f))
        // A new DOWN while owning a stream first cancels the old one, then starts again at 3.
        assertTrue(forwarder.onHit(event(ACTION_DOWN), 3f, 0f))
        // Leaving the node cancels the stream and still reports it handled.
        assertTrue(forwarder.onExit(event(ACTION_MOVE)))
        // The UP after the exit is consumed but never delivered, and ownership ends.
        assertTrue(forwarder.onHit(event(ACTION_UP), 4f, 0f))
        assertFalse(forwarder.ownsStream)
        // With no stream owned, a MOVE is refused.
        assertFalse(forwarder.onHit(event(ACTION_MOVE), 5f, 0f))
        assertEquals(
            listOf("$ACTION_DOWN@1.0", "$ACTION_MOVE@2.0", "$ACTION_CANCEL@99.0", "$ACTION_DOWN@3.0", "$ACTION_CANCEL@99.0"),
            view.seen
        )
        val refusing = ViewTouchForwarder(TargetView(false))
        // A view refusing DOWN never gains the stream, so later events and exits return false.
        assertFalse(refusing.onHit(event(ACTION_DOWN), 1f, 0f))
        assertFalse(refusing.onHit(event(ACTION_UP), 1f, 0f))
        assertFalse(refusing.onExit(event(ACTION_MOVE)))
    }

    @Test
    fun viewTouchPixelsMapHitsAndMirrorOnExactlyOneFlip() {
        val size = Float3(2f, 2f, 0f)
        // On a 2×2 node centred at the origin drawn at 100×100 px, x maps -1..1 to 0..100, so 0.5
        // gives 75. y grows upward, so 0.5 gives 25 from the top.
        assertEquals(Float2(75f, 25f), viewTouchPixels(Float3(0.5f, 0.5f, 0f), Float3(), size, 100, 100))
        // Mirroring flips x: 100 - 75 = 25.
        assertEquals(Float2(25f, 25f), viewTouchPixels(Float3(0.5f, 0.5f, 0f), Float3(), size, 100, 100, mirrorX = true))
        // A node of zero width has no pixel mapping and gives null.
        assertNull(viewTouchPixels(Float3(), Float3(), Float3(0f, 2f, 0f), 100, 100))
        val back = Float3(0f, 0f, 1f)
        // Mirroring is true exactly when one of the two flips holds: the boolean, or the vector
        // pointing +Z instead of -Z.
        assertEquals(listOf(false, true, true, false), listOf(false to -back, true to -back, false to back, true to back).map { shouldMirrorX(it.first, it.second) })
    }
}
