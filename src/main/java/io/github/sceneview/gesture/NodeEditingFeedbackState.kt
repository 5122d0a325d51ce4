package io.github.sceneview.gesture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.node.Node

/** Observable state of [node]'s editing, kept by its [NodeEditingListener] callbacks. */
class NodeEditingFeedbackState(val node: Node) : NodeEditingListener {
    var isPressed by mutableStateOf(false)
        private set
    var activeEdit by mutableStateOf<NodeEditingKind?>(null)
        private set
    var worldPosition by mutableStateOf<Float3?>(null)
        private set
    var yawDeltaDegrees by mutableStateOf<Float?>(null)
        private set
    var scaleEdit by mutableStateOf<NodeScaleEdit?>(null)
        private set

    override fun onEditingPressed(node: Node) {
        isPressed = true
    }

    override fun onEditingReleased(node: Node) {
        isPressed = false
    }

    override fun onEditingBegin(node: Node, kind: NodeEditingKind) {
        activeEdit = kind
    }

    override fun onEditingEnd(node: Node, kind: NodeEditingKind) {
        activeEdit = null
    }

    override fun onPositionEdited(node: Node, worldPosition: Float3) {
        this.worldPosition = worldPosition
    }

    override fun onRotationEdited(node: Node, yawDeltaDegrees: Float) {
        this.yawDeltaDegrees = yawDeltaDegrees
    }

    override fun onScaleEdited(node: Node, edit: NodeScaleEdit) {
        scaleEdit = edit
    }
}

/**
 * Remembers a [NodeEditingFeedbackState] that subscribes to [node]'s [NodeEditingListener]
 * lifecycle while composed.
 *
 * Re-used across recompositions; the listener registration follows [node] and is torn down
 * when [node] changes or the composable leaves composition.
 *
 * @param node Node whose lifecycle events should be exposed as observable state.
 * @return A [NodeEditingFeedbackState] instance bound to [node].
 */
@Composable
fun rememberNodeEditingFeedback(node: Node): NodeEditingFeedbackState {
    // Keyed on node, so a different node gets a fresh state instead of one holding the old node's
    // feedback.
    val state = remember(node) { NodeEditingFeedbackState(node) }
    DisposableEffect(node) {
        node.addEditingListener(state)
        // Runs before the effect re-runs for a new node, so the old node never keeps this
        // listener.
        onDispose { node.removeEditingListener(state) }
    }
    return state
}
