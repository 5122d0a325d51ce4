@file:JvmName("NodeEditingFeedbackStateKt")

package io.github.sceneview.gesture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.sceneview.node.Node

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
