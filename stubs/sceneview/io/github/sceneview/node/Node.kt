// Stand-in for SceneView's scene nodes, which no registry here serves. It renders nothing: a
// node keeps its position and its editing listeners; a ViewNode holds the Compose content that
// the scene shows for it.
package io.github.sceneview.node

import androidx.compose.runtime.Composable
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.gesture.NodeEditingListener

open class Node(val position: Float3 = Float3()) {
    val editingListeners = mutableListOf<NodeEditingListener>()

    fun addEditingListener(listener: NodeEditingListener) {
        editingListeners += listener
    }

    fun removeEditingListener(listener: NodeEditingListener) {
        editingListeners -= listener
    }
}

class ViewNode(position: Float3, val content: @Composable () -> Unit) : Node(position)
