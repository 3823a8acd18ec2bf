/*
 * Shows MessagesScreen and, when a thread is picked, pushes onto the NavHostController the Chat
 * route that Chat.byThread builds for that id.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.messages.MessagesScreen

/**
 * The invoke operator lets an instance be called like a composable function within an
 * AnimatedContentScope.
 */
internal class MessagesRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MessagesScreen(
            onOpenThread = { id ->
                navController.navigate(SellaVelDestination.Chat.byThread(id))
            },
        )
    }
}
