package com.sellavel.app.data.remote

import android.util.Log
import com.sellavel.app.data.local.AppCache
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.RecentlyViewedEntry
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Recently viewed products backed by the `recently_viewed` table.
 *
 * Semantics:
 *  - `markViewed(userId, product)` removes any existing row for
 *    `(user, product)` and inserts a fresh one so the most-recent view
 *    always becomes the head of the list.
 *  - `listForUser(userId, force)` queries the product join and returns up to
 *    [MAX_ENTRIES] products newest first. Results are cached in [AppCache].
 *  - `clearLocal()` evicts the cached list and wipes the in-process StateFlow.
 */
class RecentlyViewedRepository {

    private val _recentlyViewed = MutableStateFlow<List<Product>>(emptyList())
    val recentlyViewed: StateFlow<List<Product>> = _recentlyViewed.asStateFlow()

    private val MAX_ENTRIES = 50

    suspend fun markViewed(userId: String, product: Product): Result<Unit> = runCatching {
        val postgrest = SupabaseProvider.postgrest
        // Resurfacing a product is a delete-then-insert so stale duplicates
        // never pile up. The delete is best-effort: a failure is logged and
        // the insert still runs.
        try {
            postgrest
                .from("recently_viewed")
                .delete { filter {
                    eq("user_id", userId)
                    eq("product_id", product.id)
                } }
        } catch (e: Exception) {
            Log.w("SellaVel/RV", "markViewed delete tolerated: ${e.message}")
        }
        val payload = buildJsonObject {
            put("user_id", userId)
            put("product_id", product.id)
        }
        postgrest
            .from("recently_viewed")
            .insert(listOf(payload))
        // The local list changes only after the insert succeeds. If the insert throws, runCatching
        // returns a failure and neither the flow nor the cache is touched.
        val nextEntries = _recentlyViewed.value.toMutableList()
        nextEntries.removeAll { it.id == product.id }
        nextEntries.add(0, product)
        // The new head can push the list one past the cap: 50 entries plus one gives 51, and the
        // oldest is dropped.
        if (nextEntries.size > MAX_ENTRIES) {
            nextEntries.subList(MAX_ENTRIES, nextEntries.size).clear()
        }
        _recentlyViewed.value = nextEntries
        // Without this eviction, a later non-forced listForUser would return the cached list
        // without this view.
        AppCache.manager.evict(cacheKey(userId))
        Unit
    }

    suspend fun listForUser(userId: String, force: Boolean = false): List<Product> {
        val cacheKey = cacheKey(userId)
        if (!force) {
            // A cache hit is also pushed to the flow so observers match the returned value.
            AppCache.manager.get<List<Product>>(cacheKey)?.let { cached ->
                _recentlyViewed.value = cached
                return cached
            }
        }

        return runCatching {
            val entries = SupabaseProvider.postgrest
                .from("recently_viewed")
                .select(columns = Columns.list("viewed_at, product:products!recently_viewed_product_id_fkey(*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*))")) {
                    filter { eq("user_id", userId) }
                    order("viewed_at", Order.DESCENDING)
                    limit(MAX_ENTRIES.toLong())
                }
                .decodeList<RecentlyViewedEntry>()
            // Rows whose joined product is null or has a blank id are skipped, so fewer than
            // MAX_ENTRIES products may come back.
            val products = entries.mapNotNull { it.product?.takeIf { p -> p.id.isNotBlank() } }
            AppCache.manager.put(cacheKey, products)
            _recentlyViewed.value = products
            products
        }.getOrElse { e ->
            Log.w("SellaVel/RV", "listForUser failed: ${e.message}")
            // Failures never throw. The caller gets the last in-memory list, which may belong to
            // an earlier load.
            _recentlyViewed.value
        }
    }

    fun clearLocal(userId: String) {
        AppCache.manager.evict(cacheKey(userId))
        // Only this user's cache key is evicted, but the shared flow is emptied regardless of
        // user. Server rows stay.
        _recentlyViewed.value = emptyList()
    }

    private fun cacheKey(userId: String): String = "recently_viewed:$userId"
}
