/*
 * Shows ProductDetailScreen for the id argument and maps each of its callbacks to a navigation
 * action on the shared NavHostController: back pops, thread, seller, product and edit routes are
 * pushed, and deletion unwinds to Home.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.product.ProductDetailScreen

internal class ProductDetailRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // An absent id arrives as an empty string, not null.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        ProductDetailScreen(
            productId = id,
            onBack = { navController.popBackStack() },
            onOpenThread = { threadId ->
                navController.navigate(SellaVelDestination.Chat.byThread(threadId))
            },
            onOpenSeller = { sellerId ->
                navController.navigate(SellaVelDestination.Profile.build(sellerId))
            },
            onOpenProduct = { productId ->
                navController.navigate(SellaVelDestination.ProductDetail.build(productId))
            },
            onOpenEdit = { productId ->
                navController.navigate(SellaVelDestination.EditListing.build(productId))
            },
            // Return to Home, keeping Home itself on the back stack
            onDeleted = {
                navController.popBackStack(SellaVelDestination.Home.route, inclusive = false)
            },
        )
    }
}
