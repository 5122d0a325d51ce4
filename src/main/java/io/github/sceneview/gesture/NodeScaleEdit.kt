package io.github.sceneview.gesture

import dev.romainguy.kotlin.math.Float3

/** Which end of the allowed range refused a scale edit. */
enum class NodeScaleLimit { Min, Max }

/**
 * One scale edit: the [dampedFactor] asked for, the [proposed] scale, whether it was [applied],
 * and the [limit] that refused it, or null when applied.
 */
data class NodeScaleEdit(
    val dampedFactor: Float,
    val proposed: Float3,
    val applied: Boolean,
    val limit: NodeScaleLimit?,
)
