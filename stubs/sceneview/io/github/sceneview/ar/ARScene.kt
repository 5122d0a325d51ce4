// Stand-in for SceneView's AR scene, a renderer over ARCore that needs a device. It draws no
// camera image and no 3D: once composed it reports one tracking frame, shows each view node's
// content plainly over the scene, its placement told as its state description, and hands a tap
// to onTap with the node it hit, or null.
package io.github.sceneview.ar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import io.github.sceneview.node.Node
import io.github.sceneview.node.ViewNode

@Composable
fun ARScene(
    modifier: Modifier = Modifier,
    childNodes: List<Node> = emptyList(),
    onSessionUpdated: (frame: Frame) -> Unit = {},
    onTap: (node: Node?) -> Unit = {},
) {
    LaunchedEffect(Unit) { onSessionUpdated(TrackingFrame) }
    Box(modifier.clickable { onTap(null) }) {
        Column(Modifier.align(Alignment.Center)) {
            childNodes.filterIsInstance<ViewNode>().forEach { node ->
                val placement = Modifier.semantics { stateDescription = node.position.toString() }
                Box(placement.clickable { onTap(node) }) { node.content() }
            }
        }
    }
}

private object TrackingFrame : Frame() {
    override fun getCamera(): Camera = object : Camera() {
        override fun getTrackingState() = TrackingState.TRACKING
    }
}
