/*
 * Supplies the composable body for a user's profile destination. It takes the user id from the
 * entry's arguments and maps product taps, back and messaging onto the shared NavHostController.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.profile.ProfileScreen

internal class ProfileRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        ProfileScreen(
            userId = userId,
            onProductClick = { id: String ->
                navController.navigate(SellaVelDestination.ProductDetail.build(id))
            },
            onBack = { navController.popBackStack() },
            onMessage = { productId: String ->
                navController.navigate(
                    SellaVelDestination.Chat.byProduct(
                        productId
                    )
                )
            }
        )
    }
}
