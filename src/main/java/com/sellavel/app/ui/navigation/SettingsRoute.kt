/*
 * Supplies the composable body for the settings destination. It ignores the back-stack entry and
 * routes each settings action through the shared NavHostController.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.settings.SettingsScreen

internal class SettingsRoute(
    private val navController: NavHostController
) {
    /**
     * Back pops the stack. Each of the other five actions pushes a fixed, argument-free route on
     * top of settings, so returning from it lands here again.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onLegal = { navController.navigate(SellaVelDestination.Legal.route) },
            onHelp = { navController.navigate(SellaVelDestination.Help.route) },
            onExportData = { navController.navigate(SellaVelDestination.ExportData.route) },
            onQrCard = { navController.navigate(SellaVelDestination.QrCard.route) },
            onDeleteAccount = { navController.navigate(SellaVelDestination.DeleteAccount.route) }
        )
    }
}
