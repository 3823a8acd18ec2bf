/*
 * Shows the data-export screen as a navigation destination whose only wiring is a back action on
 * the shared controller.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.account.ExportDataScreen

internal class ExportDataScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            // Keying remember on navController keeps one lambda across recompositions until the
            // controller instance changes.
            ExportDataScreen(onBack = remember(navController) { { navController.popBackStack() } })
  }
}
