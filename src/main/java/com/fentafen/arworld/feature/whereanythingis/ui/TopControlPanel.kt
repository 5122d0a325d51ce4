/*
 * Draws the search controls card: a two-thumb range slider for the inner and outer radius, and a
 * foldable row of category filter chips. It holds no state: slider positions, active ids and the
 * expanded flag come in as parameters, and every change leaves through a callback. The caller must
 * feed the new values back, or nothing moves. Slider positions from 0 to 1 map to kilometres on a
 * square curve, giving finer steps at small radii.
 */
package com.fentafen.arworld.feature.whereanythingis.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.arworld.core.data.model.Category
import kotlin.math.sqrt

/** The radius at the slider's far end; positions map to kilometres on a square curve. */
const val MAX_RADIUS_KM = 50.0

/**
 * Position 0.2 gives 50 × 0.04 = 2 km, 0.5 gives 12.5 km and 1 gives 50 km.
 */
fun sliderPositionToRadiusKm(position: Float): Double = MAX_RADIUS_KM * position * position

/**
 * Inverse of the curve above for 0..50 km; e.g. 2 km gives sqrt(0.04) = 0.2.
 */
fun radiusKmToSliderPosition(km: Double): Float = sqrt(km / MAX_RADIUS_KM).toFloat()

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TopControlPanel(
    modifier: Modifier,
    sliderValue: ClosedFloatingPointRange<Float>,
    onSliderChange: (ClosedFloatingPointRange<Float>) -> Unit,
    allCategories: List<Category>,
    activeCategoryIds: Set<String>,
    onToggleCategory: (String) -> Unit,
    isCategoryListExpanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    // The caller's modifier comes first, so its placement is kept and full width and padding are
    // added after it.
    Card(modifier = modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp)) {
            // Both ends are converted back from positions, e.g. 0.2 and 0.4 print as "2.0 – 8.0
            // км".
            Text(
                "Радиус: %.1f – %.1f км".format(
                    sliderPositionToRadiusKm(sliderValue.start),
                    sliderPositionToRadiusKm(sliderValue.endInclusive)
                )
            )
            // No valueRange is given, so the thumbs move over the default 0..1, the domain the
            // curve functions expect.
            RangeSlider(value = sliderValue, onValueChange = onSliderChange)
            // The header text is also the fold toggle; its arrow flips with the expanded flag.
            Text(
                if (isCategoryListExpanded) "Категории ▲" else "Категории ▼",
                Modifier.fillMaxWidth().clickable(onClick = onToggleExpanded)
            )
            // When folded, the chips are not composed at all rather than hidden, so no node with a
            // category name exists.
            if (isCategoryListExpanded) {
                FlowRow {
                    // Each chip reflects whether its id is active and reports that id for the
                    // caller to toggle.
                    allCategories.forEach { category ->
                        FilterChip(
                            selected = category.id in activeCategoryIds,
                            onClick = { onToggleCategory(category.id) },
                            label = { Text(category.displayName, color = categoryColor(category)) },
                            modifier = Modifier.padding(end = 4.dp)
                        )
                    }
                }
            }
        }
    }
}
