/*
 * Shows the selected marker's name, category and distance in a card, and holds the colour and
 * distance formatting that the AR labels and control panel also use.
 */
package com.fentafen.arworld.feature.whereanythingis.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fentafen.arworld.core.data.model.Category
import com.fentafen.arworld.feature.whereanythingis.ar.VisibleMarker

@Composable
fun MarkerInfoCard(marker: VisibleMarker, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(Modifier.padding(16.dp)) {
            Text(marker.poi.name, style = MaterialTheme.typography.titleMedium)
            Text(marker.poi.category.displayName, color = categoryColor(marker.poi.category))
            Text(formatDistance(marker.distanceMeters))
        }
    }
}

/**
 * parseColor throws IllegalArgumentException on a string it cannot parse.
 */
fun categoryColor(category: Category) = Color(android.graphics.Color.parseColor(category.colorHex))

/**
 * Below 1 km the metres are truncated, so 999.9 shows as "999 м"; from 1 km on, one decimal, so
 * 1500 shows as "1.5 км", with the decimal mark of the default locale.
 */
fun formatDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} м" else "%.1f км".format(meters / 1000)
