/*
 * A serializable point of interest with coordinates and a Category, plus four built-in categories,
 * each given an id, a label and a hex colour string.
 */
package com.fentafen.arworld.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Poi(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val category: Category,
)

val defaultCategories = listOf(
    Category("cafe", "Кафе", "#C62828"),
    Category("shop", "Магазины", "#1565C0"),
    Category("park", "Парки", "#2E7D32"),
    Category("museum", "Музеи", "#6A1B9A"),
)
