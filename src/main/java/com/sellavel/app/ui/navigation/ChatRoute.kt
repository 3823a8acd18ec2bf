/*
 * Shows ChatScreen for a back stack entry and wires its back and open-seller callbacks to the
 * shared NavHostController.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.chat.ChatScreen

internal class ChatRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing bundle or argument becomes an empty string, so ChatScreen never receives null
        // ids.
        val threadId = backStackEntry.arguments?.getString("threadId").orEmpty()
        val productId = backStackEntry.arguments?.getString("productId").orEmpty()
        // Back pops one entry, and opening a seller pushes a Profile route built from its id.
        ChatScreen(
            threadId = threadId,
            productId = productId,
            onBack = { navController.popBackStack() },
            onOpenSeller = { sellerId ->
                navController.navigate(SellaVelDestination.Profile.build(sellerId))
            },
        )
    }
}
