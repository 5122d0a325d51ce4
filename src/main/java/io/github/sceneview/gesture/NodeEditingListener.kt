package io.github.sceneview.gesture

import dev.romainguy.kotlin.math.Float3

import io.github.sceneview.node.Node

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
