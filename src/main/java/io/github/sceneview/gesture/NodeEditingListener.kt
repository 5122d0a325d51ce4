package io.github.sceneview.gesture

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import io.github.sceneview.node.Node
import kotlin.math.atan2

/**
 * Optional observer that fires around a node's edits (move, rotate, scale).
 *
 * Subscribe with [Node.addEditingListener] / [Node.removeEditingListener].
 *
 * All methods default to no-ops, so callers can override only what they care about.
 */
interface NodeEditingListener {
    /** User has pressed on this node. */
    fun onEditingPressed(node: Node) {}

    /** User has released the press on this node. */
    fun onEditingReleased(node: Node) {}

    /** An edit of the given [kind] begins on [node]. */
    fun onEditingBegin(node: Node, kind: NodeEditingKind) {}

    /** An edit of the given [kind] ends on [node]. */
    fun onEditingEnd(node: Node, kind: NodeEditingKind) {}

    /** Applied as an edit moves [node]; [worldPosition] is the updated world-space position. */
    fun onPositionEdited(node: Node, worldPosition: Float3) {}

    /** Applied as an edit rotates [node] about Y; [yawDeltaDegrees] is the yaw delta in degrees. */
    fun onRotationEdited(node: Node, yawDeltaDegrees: Float) {}

    /** Applied as an edit resizes [node]; [edit] carries how it applied. */
    fun onScaleEdited(node: Node, edit: NodeScaleEdit) {}
}

/**
 * Rotation around the world Y axis (yaw, in degrees) that [quaternion] represents.
 *
 * Takes the heading of the rotated forward vector in the XZ plane, ignoring the
 * pitch/roll components of the rotation.
 */
fun quaternionYawDegrees(quaternion: Quaternion): Float {
    // X and Z components of the +Z forward vector rotated by the quaternion;
    // their atan2 is the heading around +Y.
    val sinY = 2f * (quaternion.x * quaternion.z + quaternion.w * quaternion.y)
    val cosY = 1f - 2f * (quaternion.x * quaternion.x + quaternion.y * quaternion.y)
    // atan2 keeps the result within -180..180 degrees.
    return Math.toDegrees(atan2(sinY.toDouble(), cosY.toDouble())).toFloat()
}

/**
 * Computes one [NodeScaleEdit] for an edit resized by [dampedFactor]; the per-axis
 * product of [currentScale] and [dampedFactor], checked against the [range] floor and
 * ceiling.
 *
 * The edit applies only when every axis stays within [range]; otherwise its limit is
 * [NodeScaleLimit.Min] if any axis falls below the floor, else [NodeScaleLimit.Max].
 */
fun evaluateScaleEdit(
    currentScale: Float3,
    dampedFactor: Float,
    range: ClosedFloatingPointRange<Float>
): NodeScaleEdit {
    // The proposal is returned even when rejected, so callers can see the scale that was refused.
    val proposed = Float3(
        currentScale.x * dampedFactor,
        currentScale.y * dampedFactor,
        currentScale.z * dampedFactor
    )
    val xPassed = proposed.x in range
    val yPassed = proposed.y in range
    val zPassed = proposed.z in range
    val applied = xPassed && yPassed && zPassed
    // Min wins: if one axis drops below the floor while another passes the ceiling, the limit is
    // Min. Example: scale (1,1,1) times 0.5 with range 0.6..2 gives 0.5 per axis, so Min.
    val atMin = proposed.x < range.start || proposed.y < range.start || proposed.z < range.start
    val limit = when {
        applied -> null
        atMin -> NodeScaleLimit.Min
        else -> NodeScaleLimit.Max
    }
    return NodeScaleEdit(
        dampedFactor,
        proposed,
        applied,
        limit
    )
}
