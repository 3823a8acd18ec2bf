/*
 * Builds the navigation callbacks for the account screen and passes them to AccountScreen. Each
 * callback is remembered against the nav controller, and the listings callback also against the
 * app container, so recompositions reuse the same lambdas until those inputs change. Most
 * callbacks push one destination. Login clears the stack through Home, and the listings route is
 * built from the signed-in user's id.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.screens.account.AccountScreen

@Composable
fun AnimatedContentScope.AccountDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // The app container comes from the composition local; only the listings callback uses it, for
    // its auth repository.
    val container = LocalAppContainer.current
    val onNotifications = remember(navController) { { navController.navigate(SellaVelDestination.Notifications.route) } }
    val onLegal = remember(navController) { { navController.navigate(SellaVelDestination.Legal.route) } }
    val onLogin =
        remember(navController) {
            {
                navController.navigate(SellaVelDestination.Login.route) {
                    // Inclusive popUpTo removes Home and everything above it before Login is
                    // pushed, so Back from Login cannot return to this screen.
                    popUpTo(SellaVelDestination.Home.route) { inclusive = true }
                }
            }
        }
    // Only navigates when a user is signed in.
    val onMyListings: () -> Unit =
        remember(container, navController) {
            {
                // The user id is read when the callback runs, not at composition, so the id
                // current at tap time goes into the route.
                container.authRepository.currentUserId?.let { uid ->
                    navController.navigate(SellaVelDestination.MyListings.build(uid))
                }
            }
        }
    val onEditProfile = remember(navController) { { navController.navigate(SellaVelDestination.EditProfile.route) } }
    val onSettings = remember(navController) { { navController.navigate(SellaVelDestination.Settings.route) } }
    val onHelp = remember(navController) { { navController.navigate(SellaVelDestination.Help.route) } }
    // Passed as onStartSearch, so starting a search opens the results route directly.
    val onSearchResults = remember(navController) { { navController.navigate(SellaVelDestination.SearchResults.route) } }
    AccountScreen(
        onNotifications = onNotifications,
        onLegal = onLegal,
        onLogin = onLogin,
        onMyListings = onMyListings,
        onEditProfile = onEditProfile,
        onSettings = onSettings,
        onHelp = onHelp,
        onStartSearch = onSearchResults,
    )
}
