/*
 * Shows the delete-account screen as one navigation destination and wires its back and deleted
 * callbacks to the NavHostController held by the route object.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.account.DeleteAccountScreen

internal class DeleteAccountScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            // Each callback is kept by remember keyed on navController, so recomposition reuses it
            // until the controller changes.
            DeleteAccountScreen(
                onBack = remember(navController) { { navController.popBackStack() } },
                onDeleted = remember(navController) {
                    {
                        // After deletion, opens login and removes the home entry and everything
                        // above it, so back cannot reach home or this screen.
                        navController.navigate(SellaVelDestination.Login.route) {
                            popUpTo(SellaVelDestination.Home.route) { inclusive = true }
                        }
                    }
                },
            )
  }
}
