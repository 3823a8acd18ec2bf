/*
 * Saves and reads rows in the ratings table through the shared Postgrest client, keyed by rater,
 * rated user and product. Both calls swallow every exception, so callers see failure only as false
 * or null.
 */
package com.sellavel.app.data.remote

import com.sellavel.app.data.model.Rating
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RatingRepository {
    private val postgrest = SupabaseProvider.postgrest

    suspend fun submitRating(
        raterId: String,
        ratedUserId: String,
        productId: String,
        stars: Int,
        comment: String,
        dealId: String? = null
    ): Boolean {
        return try {
            val payload = buildJsonObject {
                put("rater_id", raterId)
                put("rated_user_id", ratedUserId)
                put("product_id", productId)
                put("stars", stars)
                // Surrounding whitespace is dropped before storing.
                put("comment", comment.trim())
                // With no deal the deal_id key is left out entirely rather than sent as null.
                if (dealId != null) {
                    put("deal_id", dealId)
                }
            }
            // One rating per rater, rated user and product; a new submission replaces the old one
            postgrest.from("ratings").upsert(payload) {
                onConflict = "rater_id,rated_user_id,product_id"
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun getExistingRating(raterId: String, ratedUserId: String, productId: String): Rating? {
        return try {
            val result = postgrest.from("ratings").select {
                filter {
                    eq("rater_id", raterId)
                    eq("rated_user_id", ratedUserId)
                    eq("product_id", productId)
                }
                // These filters match the upsert conflict key, so at most one row should exist;
                // firstOrNull yields null when none does.
                limit(1)
            }
            result.decodeList<Rating>().firstOrNull()
        } catch (_: Exception) {
            null
        }
    }
}
