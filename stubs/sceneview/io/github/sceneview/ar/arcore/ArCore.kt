// Stand-in for SceneView, which no registry here serves: the ARCore helpers that this project
// calls, computed from ARCore's own Camera and Pose.
package io.github.sceneview.ar.arcore

import com.google.ar.core.Camera
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import dev.romainguy.kotlin.math.Float3

val Camera.isTracking get() = trackingState == TrackingState.TRACKING

val Pose.position get() = Float3(tx(), ty(), tz())

val Pose.yDirection get() = yAxis.let { Float3(it[0], it[1], it[2]) }

val Pose.zDirection get() = zAxis.let { Float3(it[0], it[1], it[2]) }
