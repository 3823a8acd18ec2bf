/*
 * Tracks the deals table that gates rating. A buyer's close request inserts a pending row, which
 * can then be confirmed or cancelled, and both of those updates only touch rows that are still
 * pending. Confirming stamps confirmed_at and an expires_at fourteen days later, and
 * isDealValidForRating checks that expiry against the clock without any network call. getDealFor
 * reads back the newest row per product and buyer, so after a cancel and a new request it returns
 * the new one. Each network call catches exceptions and turns them into null, false or an empty
 * list.
 */
package com.sellavel.app.data.remote

import com.sellavel.app.data.model.Deal
import com.sellavel.app.data.model.DealStatus
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Deal-close gate — pending → confirmed, 14-day rating window.
 */
class DealRepository {
    private val postgrest = SupabaseProvider.postgrest

    suspend fun requestDealClose(productId: String, buyerId: String, sellerId: String): Deal? {
        return try {
            // Idempotent: return the existing row if any, unless it was cancelled; then a new one is requested.
            getDealFor(productId, buyerId)?.takeIf { it.status != DealStatus.CANCELLED.raw }?.let { return it }
            // requested_by is always the buyer here, and the inserted row is not returned by this
            // call, so it is fetched again with a separate query below.
            postgrest.from("deals").insert(
                buildJsonObject {
                    put("product_id", productId)
                    put("buyer_id", buyerId)
                    put("seller_id", sellerId)
                    put("status", DealStatus.PENDING.raw)
                    put("requested_by", buyerId)
                },
            )
            // Returns the newest row for this product and buyer, which is the one just inserted
            // unless another row was created after it; null if the read fails.
            getDealFor(productId, buyerId)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun confirmDealClose(dealId: String): Boolean {
        return try {
            // expires_at: now + 14 days.
            val now = Instant.now().truncatedTo(ChronoUnit.MICROS)
            // 14 × 24 × 60 × 60 = 1,209,600 seconds, so a deal confirmed at 10:00 UTC on day 0
            // expires at 10:00 UTC on day 14.
            val expires = now.plusSeconds(RATING_WINDOW_DAYS * 24 * 60 * 60)
            postgrest.from("deals").update(
                buildJsonObject {
                    put("status", DealStatus.CONFIRMED.raw)
                    put("confirmed_at", now.toString())
                    put("expires_at", expires.toString())
                },
            ) {
                // Matching on pending as well leaves an already confirmed or cancelled deal
                // unchanged; the method still returns true when no row matched.
                filter {
                    eq("id", dealId)
                    eq("status", DealStatus.PENDING.raw)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun cancelDealClose(dealId: String): Boolean {
        return try {
            postgrest.from("deals").update(
                buildJsonObject { put("status", DealStatus.CANCELLED.raw) },
            ) {
                filter {
                    eq("id", dealId)
                    eq("status", DealStatus.PENDING.raw)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getDealFor(productId: String, buyerId: String): Deal? {
        return try {
            postgrest.from("deals").select {
                filter {
                    eq("product_id", productId)
                    eq("buyer_id", buyerId)
                }
                // The newest row, since a cancelled request is followed by a new one.
                order("created_at", Order.DESCENDING)
                limit(1)
            }.decodeList<Deal>().firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun listPendingForUser(userId: String): List<Deal> {
        // Pending deals where this user is buyer or seller.
        return try {
            postgrest.from("deals").select {
                filter {
                    eq("status", DealStatus.PENDING.raw)
                    or {
                        eq("buyer_id", userId)
                        eq("seller_id", userId)
                    }
                }
            }.decodeList<Deal>()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The "is rating allowed right now?" gate.
     * - status == confirmed
     * - now < expires_at (within 14-day window)
     */
    fun isDealValidForRating(deal: Deal?, nowEpochSec: Long = System.currentTimeMillis() / 1000): Boolean {
        // Works only on the Deal passed in; nowEpochSec can be given to check the window at a
        // fixed time.
        if (deal == null) return false
        if (deal.status != DealStatus.CONFIRMED.raw) return false
        val expiresAt = deal.expiresAt ?: return false
        // An expires_at that Instant.parse rejects counts as not valid instead of throwing.
        val exp = runCatching { Instant.parse(expiresAt).epochSecond }.getOrNull() ?: return false
        // Strictly greater: with exp = 1000, a now of 999 passes and a now of 1000 fails.
        return exp > nowEpochSec
    }

    companion object {
        /**
         * Used only to compute expires_at when confirming; the rating check reads the stored
         * expiry instead.
         */
        const val RATING_WINDOW_DAYS = 14L
    }
}
