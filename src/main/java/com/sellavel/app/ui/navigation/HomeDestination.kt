/*
 * Builds the Home screen's navigation entry by turning each Home callback into a navController
 * call. A product tap opens the built detail route, a category tap opens search results with a
 * `cat` query argument, and the other callbacks open fixed routes.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.home.HomeScreen

/**
 * The returned lambda captures navController, so every callback navigates on that controller. For
 * example, category id 7 goes to the search results route followed by "?cat=7".
 */
fun HomeDestination(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  HomeScreen(
    onProductClick = { id ->
      navController.navigate(SellaVelDestination.ProductDetail.build(id))
    },
    onCategoryClick = { id ->
      navController.navigate("${SellaVelDestination.SearchResults.route}?cat=$id")
    },
    onSearchClick = { navController.navigate(SellaVelDestination.SearchResults.route) },
    onNotificationsClick = { navController.navigate(SellaVelDestination.Notifications.route) },
    onFavoritesClick = { navController.navigate(SellaVelDestination.Favorites.route) },
    onFabClick = { navController.navigate(SellaVelDestination.PostAd.route) },
  )
}
