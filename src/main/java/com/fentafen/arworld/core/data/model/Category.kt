package com.fentafen.arworld.core.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable category record whose color is kept as a hex string, not parsed.
 */
@Serializable
data class Category(
    val id: String,
    val displayName: String,
    val colorHex: String,
)
