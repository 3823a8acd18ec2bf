/*
 * Builds the app's navigation host, mapping each destination route to the composable that draws it
 * and passing the shared NavHostController to every screen so screens can navigate on their own.
 * The caller's padding is applied on the start, end and bottom edges only. The onboarding entry is
 * the only one with its own logic here: it writes a flag to shared preferences and then replaces
 * itself on the back stack with Login. Every other entry hands off to a route object or function.
 * A few entries declare typed arguments, and the search and chat arguments default to empty
 * strings.
 */
package com.sellavel.app.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.sellavel.app.ui.screens.onboarding.OnboardingScreen

/**
 * The full navigation graph for the Al-Souq app.
 */
@Composable
fun SellaVelNavGraph(
    navController: NavHostController,
    startDestination: String,
    padding: PaddingValues,
) {
    // The layout direction is needed because start and end are logical edges. In a right-to-left
    // layout, calculateStartPadding returns the right inset, so passing the direction keeps the
    // padding on the correct physical side.
    val direction = LocalLayoutDirection.current
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.padding(
            start = padding.calculateStartPadding(direction),
            end = padding.calculateEndPadding(direction),
            bottom = padding.calculateBottomPadding(),
        ),
    ) {
        // --- onboarding -----------------------------------------------------
        composable(SellaVelDestination.Onboarding.route) {
            // Remembers locally that the carousel has been seen.
            val context = LocalContext.current
            // Keyed on context so the lambda is rebuilt only when the context changes. apply()
            // updates the in-memory preferences at once and writes to disk in the background, so
            // the flag is readable right away even before the write finishes.
            val markOnboardingSeen: () -> Unit = remember(context) {
                {
                    context.getSharedPreferences("al_souq", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("has_seen_onboarding", true)
                        .apply()
                }
            }
            // Marking the flag before navigating means it is already recorded by the time
            // Onboarding leaves the back stack. The lambda is remembered so OnboardingScreen gets
            // a stable callback across recompositions.
            val finishOnboarding: () -> Unit = remember(markOnboardingSeen, navController) {
                {
                    markOnboardingSeen()
                    // Send the user through login/registration after finishing onboarding.
                    navController.navigate(SellaVelDestination.Login.route) {
                        // Setting inclusive removes the Onboarding entry itself, not just the
                        // entries above it. Without it, pressing back on Login would return to the
                        // carousel.
                        popUpTo(SellaVelDestination.Onboarding.route) { inclusive = true }
                    }
                }
            }
            // Same as finishing: mark as seen and continue to Login.
            val onShowOnboardingAgain: () -> Unit = remember(markOnboardingSeen, navController) {
                {
                    // This does exactly what finishOnboarding does, so both callbacks end on Login
                    // with the flag set.
                    markOnboardingSeen()
                    navController.navigate(SellaVelDestination.Login.route) {
                        popUpTo(SellaVelDestination.Onboarding.route) { inclusive = true }
                    }
                }
            }
            // The callbacks are passed by position, so their meaning depends on the parameter
            // order of OnboardingScreen.
            OnboardingScreen(finishOnboarding, onShowOnboardingAgain)
        }
        // --- authentication ---------------------------------------------
        composable(SellaVelDestination.Login.route) { LoginDestination(it, navController) }
        // These entries build their route objects directly inside the entry lambda without
        // remember, so a new object is created each time the entry recomposes.
        composable(SellaVelDestination.Registration.route) { with(RegistrationScreenRoute(navController)) { invoke(it) } }
        composable(SellaVelDestination.ForgotPassword.route) { ForgotPasswordDestination(navController)(this, it) }
        composable(SellaVelDestination.ResetPassword.route) { ResetPasswordDestination(navController)(this, it) }
        // --- home and search --------------------------------------------
        composable(SellaVelDestination.Home.route) { HomeDestination(navController)(this, it) }
        // The query argument is optional because it has a default. For example, navigating to the
        // search route with ?cat=phones gives cat = "phones", while the bare route gives cat = "".
        composable(
            SellaVelDestination.SearchResults.route + "?cat={cat}",
            arguments = listOf(navArgument("cat") {
                type = NavType.StringType; defaultValue = ""
            }),
        ) { SearchResultsDestination(navController)(this, it) }
        // --- product listing and detail ----------------------------------
        composable(
            SellaVelDestination.ProductDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { with(ProductDetailRoute(navController)) { invoke(it) } }
        composable(SellaVelDestination.PostAd.route) { with(PostAdRoute(navController)) { invoke(it) } }
        // --- messaging --------------------------------------------------
        composable(SellaVelDestination.Messages.route) { with(MessagesRoute(navController)) { invoke(it) } }
        // Both arguments default to an empty string, so a caller may give a thread, a product or
        // neither. Screens must treat "" as absent.
        composable(
            SellaVelDestination.Chat.route,
            arguments = listOf(
                navArgument("threadId") { type = NavType.StringType; defaultValue = "" },
                navArgument("productId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { with(ChatRoute(navController)) { invoke(it) } }
        // --- favorites --------------------------------------------------
        composable(SellaVelDestination.Favorites.route) { with(FavoritesRoute(navController)) { invoke(it) } }
        // --- notifications ----------------------------------------------
        composable(SellaVelDestination.Notifications.route) { NotificationsDestination(it, navController) }
        // --- profile and settings ---------------------------------------
        composable(SellaVelDestination.Account.route) { AccountDestination(it, navController) }
        composable(SellaVelDestination.Legal.route) { LegalDestination(it, navController) }
        // userId has no default value, so the route navigated to must supply it.
        composable(
            SellaVelDestination.Profile.route,
            arguments = listOf(navArgument("userId") { type = NavType.StringType }),
        ) { ProfileRoute(navController).content(this, it) }
        // No arguments are declared, so anything this screen needs has to come from outside the
        // back-stack entry's arguments.
        composable(SellaVelDestination.EditProfile.route) { EditProfileRoute(navController).content(this, it) }
        composable(
            SellaVelDestination.MyListings.route,
            arguments = listOf(navArgument("userId") { type = NavType.StringType }),
        ) { MyListingsRoute(navController).content(this, it) }
        composable(SellaVelDestination.Settings.route) { SettingsRoute(navController).content(this, it) }
        composable(SellaVelDestination.Help.route) { with(HelpScreenRoute(navController)) { invoke(it) } }
        // --- account and data lifecycle ---------------------------------
        composable(SellaVelDestination.DeleteAccount.route) { with(DeleteAccountScreenRoute(navController)) { invoke(it) } }
        // The delete-account and export-data screens take no route arguments and receive only the
        // controller.
        composable(SellaVelDestination.ExportData.route) { with(ExportDataScreenRoute(navController)) { invoke(it) } }
        // --- profile QR card -------------------------------------------
        composable(SellaVelDestination.QrCard.route) { with(QrBusinessCardScreenRoute(navController)) { invoke(it) } }
        // --- listing editing --------------------------------------------
        composable(
            SellaVelDestination.EditListing.route,
            arguments = listOf(navArgument("productId") { type = NavType.StringType }),
        ) { with(EditListingScreenRoute(navController)) { invoke(it) } }
    }
}
