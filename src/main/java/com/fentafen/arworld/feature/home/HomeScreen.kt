/*
 * Centres a title and a single button on a full-screen surface. Pressing the button hands the
 * route string "where_anything_is" to the caller's onNavigate, so the screen keeps no navigation
 * state of its own.
 */
package com.fentafen.arworld.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The start screen: lists the app's features and passes the chosen one's route up. */
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("AR World", style = MaterialTheme.typography.headlineMedium)
            // This literal is the whole contract with the caller, which decides what the route
            // opens.
            Button(onClick = { onNavigate("where_anything_is") }) {
                Text("Где Что Где")
            }
        }
    }
}
