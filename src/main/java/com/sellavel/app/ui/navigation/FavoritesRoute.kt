/*
 * Shows FavoritesScreen and pushes the ProductDetail route built from whichever product id the
 * screen reports.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.favorites.FavoritesScreen

/**
 * Holds the controller so invoke can navigate; invoke is called as an extension inside an
 * AnimatedContentScope.
 */
internal class FavoritesRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        FavoritesScreen(
            onOpenProduct = { id ->
                navController.navigate(SellaVelDestination.ProductDetail.build(id))
            },
        )
    }
}
