/*
 * Holds a plane's center point and normal for ray intersection tests.
 */
package io.github.sceneview.ar.scene

import dev.romainguy.kotlin.math.Float3

data class PlaneRayCandidate(
    val center: Float3,
    val normal: Float3
)
