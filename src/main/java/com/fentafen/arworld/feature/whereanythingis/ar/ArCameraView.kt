/*
 * Renders the AR scene with one floating label per visible marker and turns scene events into
 * callbacks. Each marker becomes a ViewNode at its precomputed position showing a
 * category-coloured label with name and distance. A map from node back to marker lets a tap find
 * its marker. onSessionReady fires once, on the first frame whose camera is tracking, and a tap
 * that hits no known node clears the selection.
 */
package com.fentafen.arworld.feature.whereanythingis.ar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fentafen.arworld.feature.whereanythingis.ui.categoryColor
import com.fentafen.arworld.feature.whereanythingis.ui.formatDistance
import io.github.sceneview.ar.ARScene
import io.github.sceneview.ar.arcore.isTracking
import io.github.sceneview.node.Node
import io.github.sceneview.node.ViewNode

/** The AR camera view: one view node per marker at its placement. */
@Composable
fun ArCameraView(
    modifier: Modifier,
    markers: List<VisibleMarker>,
    onMarkerClick: (VisibleMarker) -> Unit,
    onClearSelection: () -> Unit,
    onSessionReady: () -> Unit,
) {
    // Guards onSessionReady so it fires once while this view stays composed, not on every tracked
    // frame.
    var sessionReady by remember { mutableStateOf(false) }
    // Rebuilt only when the markers list changes. Keys are freshly created nodes, so even two
    // equal markers get separate nodes, and a tapped node maps straight back to its marker.
    val nodes: Map<Node, VisibleMarker> = remember(markers) {
        markers.associateBy { marker -> ViewNode(marker.position) { MarkerLabel(marker) } }
    }
    // In onTap, a null node or one outside the map both clear the selection.
    ARScene(
        modifier = modifier,
        childNodes = nodes.keys.toList(),
        onSessionUpdated = { frame ->
            if (!sessionReady && frame.camera.isTracking) {
                sessionReady = true
                onSessionReady()
            }
        },
        onTap = { node ->
            val marker = node?.let { nodes[it] }
            if (marker != null) onMarkerClick(marker) else onClearSelection()
        }
    )
}

/**
 * Label content of each marker node: name above formatted distance, white text on the category
 * colour.
 */
@Composable
private fun MarkerLabel(marker: VisibleMarker) {
    Surface(
        color = categoryColor(marker.poi.category),
        contentColor = Color.White,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.padding(4.dp)
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(marker.poi.name)
            Text(formatDistance(marker.distanceMeters))
        }
    }
}
