/*
 * Turns login screen actions into navigation. Both continue paths open Home and remove Login from
 * the back stack, so Back from Home does not reopen login. Registration, forgot-password and legal
 * are pushed on top of Login, so Back returns to it. Every lambda is remembered per nav
 * controller.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellavel.app.ui.screens.login.LoginScreen

@Composable
fun AnimatedContentScope.LoginDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val onContinueHome =
        remember(navController) {
            {
                navController.navigate(SellaVelDestination.Home.route) {
                    // Inclusive popUpTo drops Login itself before Home is pushed.
                    popUpTo(SellaVelDestination.Login.route) { inclusive = true }
                }
            }
        }
    // The route and back-stack change are the same as onContinueHome, so both buttons lead to the
    // same place.
    val onContinueWithoutLogin =
        remember(navController) {
            {
                navController.navigate(SellaVelDestination.Home.route) {
                    popUpTo(SellaVelDestination.Login.route) { inclusive = true }
                }
            }
        }
    val onRegistration = remember(navController) { { navController.navigate(SellaVelDestination.Registration.route) } }
    val onForgotPassword =
        remember(navController) {
            { navController.navigate(SellaVelDestination.ForgotPassword.route) }
        }
    val onLegal = remember(navController) { { navController.navigate(SellaVelDestination.Legal.route) } }
    LoginScreen(
        onOpenHome = onContinueHome,
        onContinueWithoutLogin = onContinueWithoutLogin,
        onOpenRegistration = onRegistration,
        onForgotPassword = onForgotPassword,
        onLegal = onLegal,
    )
}
