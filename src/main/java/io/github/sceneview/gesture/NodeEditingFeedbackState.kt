package io.github.sceneview.gesture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
