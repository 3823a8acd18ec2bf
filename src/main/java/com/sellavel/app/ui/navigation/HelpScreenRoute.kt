/*
 * Shows the help screen as a navigation destination, where back pops the controller's back stack.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.help.HelpScreen

internal class HelpScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            // The remembered lambda is rebuilt only when navController changes, not on each
            // recomposition.
            HelpScreen(onBack = remember(navController) { { navController.popBackStack() } })
  }
}
