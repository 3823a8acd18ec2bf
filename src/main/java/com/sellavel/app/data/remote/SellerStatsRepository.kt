/*
 * Gives a seller's listing and follower counts as one Stats value, each fetched by its own query.
 * getStats runs the product count and then the follower count; neither depends on the other's
 * result.
 */
package com.sellavel.app.data.remote

import android.util.Log
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads lightweight stats (listings count, follower count) for a seller.
 *
 * Errors are logged and swallowed; a failed count is reported as 0.
 */
class SellerStatsRepository {

    private val postgrest = SupabaseProvider.postgrest

    data class Stats(
        val listingsCount: Int = 0,
        val followersCount: Int = 0,
    ) {
        /**
         * For example, 3 listings and 12 followers give "3 listings · 12 followers".
         */
        fun tagline(): String =
            "$listingsCount listings · $followersCount followers"
    }

    suspend fun getStats(sellerId: String): Stats {
        // The counts run one after another, not in parallel; each catches its own exception, so a
        // failure in one still lets the other return.
        val listings = safeCountProducts(sellerId)
        val followers = safeCountFollowers(sellerId)
        return Stats(listingsCount = listings, followersCount = followers)
    }

    private suspend fun safeCountProducts(sellerId: String): Int = try {
        // Fetches every matching id and counts the rows on the client, so cost grows with the
        // seller's listing count.
        postgrest.from("products")
            .select(columns = Columns.list("id")) {
                filter { eq("seller_id", sellerId) }
            }
            .decodeList<IdOnly>()
            .size
    } catch (e: Exception) {
        Log.w("SellaVel", "safeCountProducts failed: ${e.message}")
        0
    }

    private suspend fun safeCountFollowers(sellerId: String): Int = try {
        // count_seller_followers returns a bare number, so the
        // PostgrestResult.data is parsed directly as an Int.
        val raw = postgrest.rpc(
            function = "count_seller_followers",
            parameters = buildJsonObject {
                put("p_seller_id", sellerId)
            }
        ).data
        // A body that is not a bare integer, such as "null" or a quoted "5", gives 0 without being
        // logged.
        raw.trim().toIntOrNull() ?: 0
    } catch (e: Exception) {
        Log.w("SellaVel", "safeCountFollowers failed: ${e.message}")
        0
    }

    @Serializable
    private data class IdOnly(val id: String = "")
}
