/*
 * Supplies the composable body for the my-listings destination. It reads the user id from the
 * back-stack entry and turns each screen callback into a NavHostController call.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.mylistings.MyListingsScreen

internal class MyListingsRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        MyListingsScreen(
            userId = userId,
            onProductClick = { id: String ->
                navController.navigate(SellaVelDestination.ProductDetail.build(id))
            },
            onBack = { navController.popBackStack() },
            onPostAd = {
                navController.navigate(SellaVelDestination.PostAd.route)
            }
        )
    }
}
