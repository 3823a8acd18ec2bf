package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.forgotpassword.ForgotPasswordScreen

/**
 * Forgot Password screen. Back pops the back stack.
 */
fun ForgotPasswordDestination(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  ForgotPasswordScreen(
    onBack = { navController.popBackStack() },
  )
}
