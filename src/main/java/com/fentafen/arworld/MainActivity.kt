/*
 * Hosts the Compose UI: the activity sets its content to a navigation host that switches between a
 * home screen and a where_anything_is screen by string route. HomeScreen asks for navigation by
 * handing a route string to the controller. WhereAnythingIsScreen's callback pops the back stack
 * to return.
 */
package com.fentafen.arworld

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.fentafen.arworld.feature.home.HomeScreen
import com.fentafen.arworld.feature.whereanythingis.WhereAnythingIsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                ArWorldNavHost()
            }
        }
    }
}

@Composable
private fun ArWorldNavHost(navController: NavHostController = rememberNavController()) {
    NavHost(
        navController = navController,
        startDestination = "home",
    ) {
        composable("home") {
            // Any route HomeScreen passes must be one of the names registered in this host, or
            // navigate throws.
            HomeScreen({ route -> navController.navigate(route) })
        }
        composable("where_anything_is") {
            WhereAnythingIsScreen({ navController.popBackStack() })
        }
    }
}
