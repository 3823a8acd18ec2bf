package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.resetpassword.ResetPasswordScreen

/**
 * Reset Password screen. On success and on back it navigates to Login,
 * removing Reset Password from the back stack.
 */
fun ResetPasswordDestination(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  ResetPasswordScreen(
    onSuccess = {
      navController.navigate(SellaVelDestination.Login.route) {
        // Inclusive pops Reset Password itself, so pressing Back on Login cannot reopen the
        // finished reset form.
        popUpTo(SellaVelDestination.ResetPassword.route) { inclusive = true }
      }
    },
    onBack = {
      navController.navigate(SellaVelDestination.Login.route) {
        // Back also lands on Login instead of the previous entry.
        popUpTo(SellaVelDestination.ResetPassword.route) { inclusive = true }
      }
    },
  )
}
