/*
 * Shows the QR business card screen as a navigation destination with a single back action wired to
 * the controller.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.account.QrBusinessCardScreen

internal class QrBusinessCardScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            // Back pops one entry, returning to whatever destination opened this screen.
            QrBusinessCardScreen(onBack = remember(navController) { { navController.popBackStack() } })
  }
}
