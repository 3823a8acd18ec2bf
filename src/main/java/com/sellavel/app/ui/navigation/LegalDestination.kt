/*
 * Hosts the legal screen and gives it a back action that pops the top back-stack entry; the lambda
 * is remembered per nav controller.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellavel.app.ui.screens.legal.LegalScreen

@Composable
fun AnimatedContentScope.LegalDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    LegalScreen(onBack = onBack)
}
