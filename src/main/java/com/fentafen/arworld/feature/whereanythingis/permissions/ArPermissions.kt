/*
 * Lists the camera and location permissions the AR screen needs and checks all of them against the
 * current context.
 */
package com.fentafen.arworld.feature.whereanythingis.permissions

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * AppTest expects the permission request to ask for exactly this array, in this order.
 */
val REQUIRED_AR_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** True when every one of [REQUIRED_AR_PERMISSIONS] is granted now. */
@Composable
fun rememberArPermissionsGranted(): Boolean {
    val context = LocalContext.current
    // Nothing is cached: each recomposition checks again, so a grant shows up at the next
    // recomposition.
    return REQUIRED_AR_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
