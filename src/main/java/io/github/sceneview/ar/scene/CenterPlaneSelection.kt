package io.github.sceneview.ar.scene

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.dot
import kotlin.math.abs

const val RAY_PLANE_PARALLEL_EPSILON = 1e-6f

/**
 * Distance along the ray to the plane, or null if the ray is parallel to the plane or the
 * intersection is not in front of the ray origin.
 */
fun rayPlaneDistance(
    rayOrigin: Float3,
    rayDirection: Float3,
    planeCenter: Float3,
    planeNormal: Float3
): Float? {
    val denominator = dot(planeNormal, rayDirection)
    // A near-zero denominator would give a huge or infinite distance.
    if (abs(denominator) <= RAY_PLANE_PARALLEL_EPSILON) return null
    val rayToPlane = planeCenter - rayOrigin
    // Example: origin (0,1,0), direction (0,-1,0), center (0,0,0), normal (0,1,0) gives -1 / -1 =
    // 1.
    val distance = dot(planeNormal, rayToPlane) / denominator
    return distance.takeIf { it > 0f }
}

/**
 * Index of the closest candidate whose ray intersection point lies inside its polygon, or null.
 */
fun nearestPlaneAlongRay(
    rayOrigin: Float3,
    rayDirection: Float3,
    candidates: List<PlaneRayCandidate>,
    isInPolygon: (Int, Float3) -> Boolean
): Int? {
    // Sorting first means the first polygon hit is the nearest, and isInPolygon stops being called
    // after it.
    return candidates.indices.mapNotNull { index ->
        val candidate = candidates[index]
        rayPlaneDistance(rayOrigin, rayDirection, candidate.center, candidate.normal)?.let { distance ->
            index to distance
        }
    }.sortedBy { it.second }
        .firstOrNull { (index, distance) ->
            val hitPoint = rayOrigin + rayDirection * distance
            isInPolygon(index, hitPoint)
        }?.first
}
