/*
 * Supplies the composable body for the edit-profile destination, wiring EditProfileScreen's
 * callbacks to the shared NavHostController.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.editprofile.EditProfileScreen

internal class EditProfileRoute(
    private val navController: NavHostController
) {
    /**
     * Cancel and save both end with one popBackStack and pass no result back, so the screen
     * underneath must reload any changes itself.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        EditProfileScreen(
            onBack = { navController.popBackStack() },
            onSaved = { navController.popBackStack() }
        )
    }
}
