package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sellavel.app.ui.screens.search.SearchResultsScreen

/**
 * Search results reads an optional `cat` argument (`?cat=<catId>`) to open
 * with a category pre-selected; it is empty when absent.
 */
fun SearchResultsDestination(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
  val catId = backStackEntry.arguments?.getString("cat").orEmpty()
  SearchResultsScreen(
    preselectedCategoryId = catId,
    onProductClick = { id -> navController.navigate(SellaVelDestination.ProductDetail.build(id)) },
    onBack = { navController.popBackStack() },
  )
}
