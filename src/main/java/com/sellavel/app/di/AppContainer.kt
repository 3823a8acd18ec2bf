/*
 * Kotlin runs these property initializers in declaration order while the constructor runs, so
 * every repository exists as soon as the container does and none is created lazily. Only
 * SettingsRepository, AuthRepository, ExportRepository and ListingTranslator get the context; the
 * rest take no arguments. Screens and the root composable share these same instances, so any state
 * a repository holds is seen by every screen that reads it.
 */
package com.sellavel.app.di

import android.content.Context
import com.sellavel.app.data.SettingsRepository
import com.sellavel.app.data.remote.AccountDeletionRepository
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.ChatRepository
import com.sellavel.app.data.remote.DealRepository
import com.sellavel.app.data.remote.ExportRepository
import com.sellavel.app.data.remote.LocationRepository
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.data.remote.RatingRepository
import com.sellavel.app.data.remote.RecentlyViewedRepository
import com.sellavel.app.data.remote.ReportsRepository
import com.sellavel.app.data.remote.SearchAlertsRepository
import com.sellavel.app.data.remote.SellerStatsRepository
import com.sellavel.app.data.remote.UserRepository
import com.sellavel.app.translation.ListingTranslator

/**
 * One instance of each repository for the whole app, built in Application.onCreate after
 * SupabaseProvider.init. Screens reach it through [LocalAppContainer].
 */
class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    /**
     * SellaVelApp reads sessionStatus and currentUserId from this instance to pick the start
     * screen and the signed-in user.
     */
    val authRepository = AuthRepository(context)
    val userRepository = UserRepository()
    val productRepository = ProductRepository()
    val sellerStatsRepository = SellerStatsRepository()
    val locationRepository = LocationRepository()
    val recentlyViewedRepository = RecentlyViewedRepository()
    /**
     * The bottom bar's unread badge asks this instance for the count each time the bar shows on a
     * new route.
     */
    val chatRepository = ChatRepository()
    val ratingRepository = RatingRepository()
    val reportsRepository = ReportsRepository()
    val dealRepository = DealRepository()
    val searchAlertsRepository = SearchAlertsRepository()
    val accountDeletionRepository = AccountDeletionRepository()
    val exportRepository = ExportRepository(context)
    /**
     * rememberTranslatedText reads this one translator, so its cache keyed by fieldKey is shared
     * by all screens.
     */
    val listingTranslator = ListingTranslator(context)
}
