/*
 * Shows an AR camera screen with points of interest, after the user grants the permissions in
 * REQUIRED_AR_PERMISSIONS. Until they are granted, it shows a prompt whose button launches the
 * system request. Once granted, it builds the marker list from three inputs: a location anchor
 * that moves only after 200 m of travel, a compass heading captured once after the AR session
 * reports ready, and a POI list fetched once. The marker list is recomputed whenever the anchor,
 * the radius range, the active categories, the heading or the fetch result changes; the top panel
 * edits the range and categories, and tapping a marker toggles an info card.
 */
package com.fentafen.arworld.feature.whereanythingis

import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.arworld.core.data.geo.GeoMath
import com.fentafen.arworld.core.data.model.defaultCategories
import com.fentafen.arworld.core.data.repository.PoiFetchResult
import com.fentafen.arworld.core.data.repository.RemotePoiRepository
import com.fentafen.arworld.feature.whereanythingis.ar.ArCameraView
import com.fentafen.arworld.feature.whereanythingis.ar.PoiMarkerCalculator
import com.fentafen.arworld.feature.whereanythingis.ar.VisibleMarker
import com.fentafen.arworld.feature.whereanythingis.location.rememberDeviceHeadingDegrees
import com.fentafen.arworld.feature.whereanythingis.location.rememberUserLocation
import com.fentafen.arworld.feature.whereanythingis.permissions.REQUIRED_AR_PERMISSIONS
import com.fentafen.arworld.feature.whereanythingis.permissions.rememberArPermissionsGranted
import com.fentafen.arworld.feature.whereanythingis.ui.MarkerInfoCard
import com.fentafen.arworld.feature.whereanythingis.ui.TopControlPanel
import com.fentafen.arworld.feature.whereanythingis.ui.radiusKmToSliderPosition
import com.fentafen.arworld.feature.whereanythingis.ui.sliderPositionToRadiusKm

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhereAnythingIsScreen(
    onBackClick: () -> Unit
) {
    // This is local state rather than the check's value directly, so that the launcher result can
    // overwrite it. It starts false, so the prompt shows until the effect below copies in the
    // check's result.
    var permissionGranted by remember { mutableStateOf(false) }
    val initialPermissionsGranted = rememberArPermissionsGranted()

    // Keyed on the check's result, so this runs on first composition and again whenever that
    // result changes, re-syncing the local flag each time.
    LaunchedEffect(initialPermissionsGranted) {
        permissionGranted = initialPermissionsGranted
    }
    // A request counts as granted only if every requested permission is granted, so a partial
    // grant keeps the prompt shown. An empty result map (a cancelled request) grants nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            permissionGranted = permissions.isNotEmpty() && permissions.all { it.value }
        }
    )
    // The slider range holds slider positions, not kilometres: it runs from position 0 to the
    // position mapped from 10 km. Both ends are converted back to kilometres in the granted
    // branch.
    var sliderValue by remember { mutableStateOf(0f..radiusKmToSliderPosition(10.0)) }
    // Every default category starts active; onToggleCategory adds or removes a single id from this
    // set.
    var activeCategoryIds by remember { mutableStateOf(defaultCategories.map { it.id }.toSet()) }
    var isCategoryListExpanded by remember { mutableStateOf(true) }
    var selectedMarker by remember { mutableStateOf<VisibleMarker?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Где Что Где") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад"
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (!permissionGranted) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Для работы сервиса нужны доступ к камере и геолокации.")
                    Button(
                        onClick = { permissionLauncher.launch(REQUIRED_AR_PERMISSIONS) }
                    ) {
                        Text("Разрешить")
                    }
                }
            } else {
                // Location is only read inside the granted branch, so nothing here asks for it
                // before permission is given.
                val location by rememberUserLocation()

                val minRadiusKm = sliderPositionToRadiusKm(sliderValue.start)
                val radiusKm = sliderPositionToRadiusKm(sliderValue.endInclusive)

                // Null means the fetch is still pending, which drives the spinner below.
                // LaunchedEffect(Unit) fetches once each time this branch enters composition; if
                // permission is lost and regained, this state is recreated and the fetch runs
                // again.
                var foursquarePois by remember { mutableStateOf<PoiFetchResult?>(null) }
                LaunchedEffect(Unit) {
                    foursquarePois = RemotePoiRepository.fetchAll()
                }

                var arSessionReady by remember { mutableStateOf(false) }
                var geoCorrectedHeading by remember { mutableStateOf<Float?>(null) }
                val compassAzimuth by rememberDeviceHeadingDegrees()

                // The effect reruns on every compass change but returns at once after the heading
                // has been set, so the heading is taken only once. It also waits until the session
                // is ready; a null compass reading returns early and waits for the next change.
                LaunchedEffect(arSessionReady, compassAzimuth) {
                    if (!arSessionReady || geoCorrectedHeading != null) return@LaunchedEffect
                    geoCorrectedHeading = compassAzimuth ?: return@LaunchedEffect
                }

                // Anchor position only refreshes when GPS moves more than this threshold.
                val anchorMoveThresholdM = 200.0

                var anchorLocation by remember { mutableStateOf<Location?>(null) }
                // The first non-null fix becomes the anchor. After that, for example, a fix 150 m
                // from the anchor is ignored and one 250 m away replaces it. Because
                // visibleMarkers is keyed on the anchor, small GPS changes do not recompute the
                // markers.
                LaunchedEffect(location) {
                    val current = location ?: return@LaunchedEffect
                    val anchor = anchorLocation
                    if (anchor == null) {
                        anchorLocation = current
                    } else {
                        val moveM = GeoMath.distanceMeters(
                            anchor.latitude, anchor.longitude,
                            current.latitude, current.longitude
                        )
                        if (moveM > anchorMoveThresholdM) anchorLocation = current
                    }
                }

                // We only snapshot the compass heading once and use it as the initial AR azimuth.
                val visibleMarkers = remember(
                    anchorLocation,
                    minRadiusKm,
                    radiusKm,
                    activeCategoryIds,
                    geoCorrectedHeading,
                    foursquarePois
                ) {
                    // Delegated state properties cannot be smart-cast, so they are copied into
                    // vals before the null and type checks.
                    val heading = geoCorrectedHeading
                    val currentLocation = anchorLocation
                    val pois = foursquarePois
                    // Markers appear only when the anchor, the heading and a successful fetch are
                    // all present. Any other fetch result gives an empty list, and since that
                    // result is not null, the spinner also disappears.
                    if (currentLocation != null && heading != null && pois is PoiFetchResult.Success) {
                        PoiMarkerCalculator.computeVisibleMarkers(
                            currentLocation.latitude,
                            currentLocation.longitude,
                            pois.pois,
                            minRadiusKm,
                            radiusKm,
                            activeCategoryIds,
                            heading
                        )
                    } else {
                        emptyList()
                    }
                }

                ArCameraView(
                    modifier = Modifier.fillMaxSize(),
                    markers = visibleMarkers,
                    onMarkerClick = { tapped ->
                        selectedMarker = if (selectedMarker?.poi?.id == tapped.poi.id) null else tapped
                    },
                    onClearSelection = { selectedMarker = null },
                    onSessionReady = { arSessionReady = true }
                )

                // This is declared after the camera view in the Box, so the card is drawn on top
                // of it, aligned to the bottom.
                selectedMarker?.let { marker ->
                    MarkerInfoCard(
                        marker = marker,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp)
                    )
                }
            
                // The spinner shows only while the fetch result is still null.
                if (foursquarePois == null) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(8.dp)
                    )
                }

                // The panel is declared last so it is drawn above the camera view. Slider changes
                // flow back through minRadiusKm and radiusKm, which are keys of the marker
                // computation, so moving the slider recomputes the markers.
                TopControlPanel(
                    modifier = Modifier.align(Alignment.TopCenter),
                    sliderValue = sliderValue,
                    onSliderChange = { sliderValue = it },
                    allCategories = defaultCategories,
                    activeCategoryIds = activeCategoryIds,
                    onToggleCategory = { id ->
                        activeCategoryIds = if (activeCategoryIds.contains(id))
                            activeCategoryIds - id
                        else activeCategoryIds + id
                    },
                    isCategoryListExpanded = isCategoryListExpanded,
                    onToggleExpanded = { isCategoryListExpanded = !isCategoryListExpanded }
                )

            }
        }
    }
}
