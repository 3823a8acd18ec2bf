/*
 * Hosts the notifications screen, whose only navigation is a back action. The action pops the top
 * back-stack entry and is remembered per nav controller across recompositions.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellavel.app.ui.screens.notifications.NotificationsScreen

@Composable
fun AnimatedContentScope.NotificationsDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    NotificationsScreen(onBack = onBack)
}
