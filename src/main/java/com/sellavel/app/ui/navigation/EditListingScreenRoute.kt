/*
 * Shows the listing editor for the product id carried by the back-stack entry, and returns to the
 * previous destination on both back and save.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.postad.EditListingScreen

internal class EditListingScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            // A missing arguments bundle or a missing productId key gives an empty string instead
            // of null.
            val productId = backStackEntry.arguments?.getString("productId").orEmpty()
            EditListingScreen(
                productId = productId,
                onBack = remember(navController) { { navController.popBackStack() } },
                onSaved = remember(navController) {
                    { _ -> navController.popBackStack() }
                },
            )
  }
}
