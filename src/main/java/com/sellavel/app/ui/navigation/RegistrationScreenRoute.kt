/*
 * Shows the registration screen and maps its four callbacks onto navigation: success goes home,
 * the login link and back both pop the stack, and legal opens its own destination.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.registration.RegistrationScreen

internal class RegistrationScreenRoute(private val navController: NavHostController) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    backStackEntry: NavBackStackEntry,
  ) {
            RegistrationScreen(
                onRegistered = remember(navController) {
                    {
                        // On success, opens home and removes the login entry and everything above
                        // it, including this screen.
                        navController.navigate(SellaVelDestination.Home.route) {
                            popUpTo(SellaVelDestination.Login.route) { inclusive = true }
                        }
                    }
                },
                onNavigateToLogin = remember(navController) { { navController.popBackStack() } },
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenLegal = remember(navController) { { navController.navigate(SellaVelDestination.Legal.route) } },
            )
  }
}
