package io.github.sceneview.node

import android.view.MotionEvent
import android.view.View
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

/**
 * Per-node touch-stream ownership and finger-down lifecycle. Decides WHETHER a touch stream
 * belongs to this node and forwards a coherent stream to the [target] view.
 *
 * While the stream is live, every hit is forwarded to the target at the given local position.
 * When the finger leaves the node ([onExit]) or a new `DOWN` arrives while a stream is still
 * live, an `ACTION_CANCEL` is dispatched to the target so its gesture state resets.
 *
 * While NOT live, events are dropped (no CANCEL either; the target has nothing to cancel).
 */
internal class ViewTouchForwarder(private val target: View) {

    /** True exactly while this node currently OWNS an in-progress touch stream. */
    var ownsStream: Boolean = false
        private set

    /** True while the target has received the current stream's `DOWN` and has not yet been
     *  sent a terminal event or a cancel. */
    private var isStreamLive: Boolean = false

    /**
     * Handle a touch event that hit this node.
     *
     * - `DOWN`: cancels any still-live stream, then dispatches the `DOWN` to `target` at
     *   `(x, y)`. Ownership is claimed iff the target handled it; the dispatch happens before
     *   the claim is returned.
     * - Other actions while owning: forwarded to the target if the stream is live; `UP` and
     *   `CANCEL` end the stream. Returns true.
     * - Other actions while NOT owning: no-op, returns false.
     */
    fun onHit(e: MotionEvent, x: Float, y: Float): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // Cancel before the new DOWN so the target sees the old stream end first and never
            // gets two DOWNs without a terminal event between them.
            cancelLiveStream(e)
            ownsStream = dispatch(e, x, y)
            // If the target rejects the DOWN, the node neither owns nor is live, so later events
            // of this stream return false.
            isStreamLive = ownsStream
            return ownsStream
        }
        if (!ownsStream) return false
        // After onExit has cancelled, the stream stays owned but not live. Events are still
        // consumed (true) but not forwarded until UP, CANCEL or a new DOWN releases ownership.
        if (isStreamLive) dispatch(e, x, y)
        endStreamIfTerminal(e)
        return true
    }

    /**
     * The cursor has left this node's bounds (ray no longer hits it). If we own a stream, dispatch
     * `ACTION_CANCEL` to the target when the stream is live, and end the stream on a terminal
     * action.
     */
    fun onExit(e: MotionEvent): Boolean {
        if (!ownsStream) return false
        cancelLiveStream(e)
        endStreamIfTerminal(e)
        return true
    }

    /**
     * If the target is currently receiving a live stream, dispatch `ACTION_CANCEL` (a copy of
     * [e]) so its gesture state resets, and mark the stream as no longer live.
     */
    private fun cancelLiveStream(e: MotionEvent) {
        if (!isStreamLive) return
        isStreamLive = false
        // Work on a copy so the caller's event keeps its action. Recycle in finally even if
        // dispatch throws.
        val cancel = MotionEvent.obtain(e)
        try {
            cancel.action = MotionEvent.ACTION_CANCEL
            target.dispatchTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
    }

    private fun endStreamIfTerminal(e: MotionEvent) {
        when (e.actionMasked) {
            // DOWN is included so a DOWN arriving through onExit also releases ownership.
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                ownsStream = false
                isStreamLive = false
            }
        }
    }

    private fun dispatch(e: MotionEvent, x: Float, y: Float): Boolean {
        val copy = MotionEvent.obtain(e)
        try {
            // Only the copy is moved, so the caller's event keeps its original coordinates.
            copy.setLocation(x, y)
            return target.dispatchTouchEvent(copy)
        } finally {
            copy.recycle()
        }
    }
}

/**
 * Maps a face-local ray-hit position to target View pixels (origin top-left, Y down):
 * `u = (x - center.x) / size.x + 0.5`, `v = 0.5 - (y - center.y) / size.y`.
 *
 * [mirrorX] flips the horizontal axis (see [shouldMirrorX]).
 *
 * Returns `null` for a non-positive size or degenerate destination.
 */
fun viewTouchPixels(
    localPosition: Float3,
    center: Float3,
    size: Float3,
    widthPx: Int,
    heightPx: Int,
    mirrorX: Boolean = false,
): Float2? {
    // This guard prevents division by zero in u and v.
    if (widthPx <= 0 || heightPx <= 0 || size.x <= 0f || size.y <= 0f) return null
    val u = (localPosition.x - center.x) / size.x + 0.5f
    // The sign is flipped because view Y grows downward. Example: center.y 0, size.y 2, y 0.5
    // gives v = 0.25, the upper quarter.
    val v = 0.5f - (localPosition.y - center.y) / size.y
    return Float2(
        if (mirrorX) (1f - u) * widthPx else u * widthPx,
        v * heightPx,
    )
}

/**
 * True when the incoming ray travels +Z in the node's local space, i.e. it hits the plane
 * from behind.
 */
fun isBackFaceHit(localRayDirection: Float3): Boolean = localRayDirection.z > 0f

/**
 * Whether a hit should flip the UV horizontally: XOR of a front-face winding inversion
 * (`invertFrontFaceWinding`) and a back-face hit. Each alone mirrors the U axis; both
 * together cancel out.
 */
fun shouldMirrorX(invertFrontFaceWinding: Boolean, localRayDirection: Float3): Boolean =
    invertFrontFaceWinding != isBackFaceHit(localRayDirection)
