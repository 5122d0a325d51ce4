@file:JvmName("ViewTouchForwarderKt")

package io.github.sceneview.node

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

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
