/*
 * Shows PostAdScreen, sending back presses to popBackStack and a successful submit to the new
 * product's detail page.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.postad.PostAdScreen

internal class PostAdRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        PostAdScreen(
            onSubmitted = { newProductId ->
                // Replace the post-ad form with the new product's detail page
                navController.navigate(SellaVelDestination.ProductDetail.build(newProductId)) {
                    // Popping PostAd and everything above it, inclusive, means Back from the new
                    // detail page skips the finished form and returns to whatever opened it.
                    popUpTo(SellaVelDestination.PostAd.route) { inclusive = true }
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
