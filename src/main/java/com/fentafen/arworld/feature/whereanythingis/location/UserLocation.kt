/*
 * Exposes the device's location and compass heading to Compose as State values fed by platform
 * listeners. Each function remembers a state holder, registers a listener inside a
 * DisposableEffect keyed on the context and unregisters it on dispose, so updates arrive only
 * while the caller is composed. Listeners write straight into the state, so readers recompose on
 * each new fix or sensor reading.
 */
package com.fentafen.arworld.feature.whereanythingis.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Order sets the initial value: a cached GPS fix wins over a network one. Both providers then feed
 * the same listener.
 */
private val LOCATION_PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

/**
 * The latest fix from the GPS and network providers, the last known one first; updated while
 * composed. Call it only once location permission is granted.
 */
@Composable
fun rememberUserLocation(): State<Location?> {
    val context = LocalContext.current
    val location = remember { mutableStateOf<Location?>(null) }
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Stays null when neither provider has a cached fix, until the first update arrives.
        location.value = LOCATION_PROVIDERS.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        val listener = LocationListener { location.value = it }
        LOCATION_PROVIDERS.forEach {
            // Minimum interval of 1000 ms with no minimum distance; delivery on the main looper
            // keeps state writes on the UI thread.
            manager.requestLocationUpdates(it, 1000L, 0f, listener, Looper.getMainLooper())
        }
        // One call removes the listener from both providers.
        onDispose { manager.removeUpdates(listener) }
    }
    return location
}

/** The compass azimuth in degrees, 0 until 360, from the rotation-vector sensor; null until the first reading. */
@Composable
fun rememberDeviceHeadingDegrees(): State<Float?> {
    val context = LocalContext.current
    val heading = remember { mutableStateOf<Float?>(null) }
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Scratch buffers reused for every event: a 3x3 rotation matrix, then azimuth, pitch and
        // roll.
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                // getOrientation gives azimuth in radians from -pi to pi; e.g. -pi/2 becomes -90
                // degrees, then (-90 + 360) % 360 = 270.
                heading.value = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without a rotation-vector sensor nothing registers and the heading stays null.
        manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { manager.unregisterListener(listener) }
    }
    return heading
}
