/*
 * Picks the plane under the screen center: find keeps only tracked, unsubsumed, upward-facing
 * planes and pairs each with its center and normal. It then passes these pairs to
 * nearestPlaneAlongRay, whose callback maps a candidate index back to its Plane so the ray hit
 * point can be tested against that plane's polygon.
 */
package io.github.sceneview.ar.scene

import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.arcore.isTracking
import io.github.sceneview.ar.arcore.position
import io.github.sceneview.ar.arcore.yDirection
import io.github.sceneview.ar.arcore.zDirection

/**
 * Finds the nearest tracked, upward facing [Plane] hit by a ray cast from the camera along its
 * viewing direction.
 */
object CenterPlaneFinder {

    fun find(frame: Frame, candidates: Collection<Plane>): Plane? {
        val camera = frame.camera
        if (camera.isTracking) {
            val cameraPose = camera.displayOrientedPose
            val rayOrigin = cameraPose.position
            // The camera looks along its negative z axis, so negating zDirection gives the forward
            // viewing ray.
            val rayDirection = -cameraPose.zDirection
            val planes = ArrayList<Plane>(candidates.size)
            val geometry = ArrayList<PlaneRayCandidate>(candidates.size)
            for (plane in candidates) {
                if (isCenterPlaneCandidate(plane)) {
                    val centerPose = plane.centerPose
                    // planes and geometry are appended together, so an index into geometry always
                    // names the same plane in planes.
                    planes.add(plane)
                    geometry.add(PlaneRayCandidate(centerPose.position, centerPose.yDirection))
                }
            }
            val index = nearestPlaneAlongRay(rayOrigin, rayDirection, geometry) { candidateIndex, hitPoint ->
                planes[candidateIndex].isPoseInPolygon(
                    Pose.makeTranslation(hitPoint.x, hitPoint.y, hitPoint.z)
                )
            }
            return index?.let { planes[it] }
        }
        // An untracked camera yields null without inspecting any plane.
        return null
    }

    private fun isCenterPlaneCandidate(plane: Plane): Boolean {
        return plane.trackingState == TrackingState.TRACKING &&
                plane.subsumedBy == null &&
                plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING
    }
}
