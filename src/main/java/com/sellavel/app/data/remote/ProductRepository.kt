/*
 * Reads and writes marketplace listings through a Supabase Postgrest client, and uploads listing
 * images to a Supabase Storage bucket. Every product query selects the same column list, which
 * embeds the seller profile, the category and all image rows, so each read decodes into the same
 * Product shape. Reads catch every exception and fall back to an empty list, null or false. Writes
 * report a Boolean, a nullable value or a CreateResult, and most of them log the exception. Search
 * filters on the server first, then can narrow the results by distance on the device.
 */
package com.sellavel.app.data.remote

import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.Favorite
import com.sellavel.app.data.model.Product
import com.sellavel.app.util.ImageMimeValidator
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ProductRepository {

    /**
     * Both clients are read from SupabaseProvider once, when the repository is constructed, and
     * every method shares them.
     */
    private val postgrest = SupabaseProvider.postgrest
    private val storage = SupabaseProvider.storage

    // ── Categories ────────────────────────────────────────────────────────────
    suspend fun getCategories(): List<Category> = try {
        // Any failure, whether from the network or from decoding, yields an empty list, so callers
        // cannot tell an error from an empty table.
        postgrest["categories"].select().decodeList()
    } catch (_: Exception) { emptyList() }

    // ── Featured / recent feeds ───────────────────────────────────────────────
    suspend fun getFeaturedProducts(): List<Product> = try {
        postgrest["products"]
            .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                filter { eq("is_featured", true) }
                order("created_at", Order.DESCENDING)
                // Ordering is applied before the limit on the server, so the result is the ten
                // newest featured rows.
                limit(10)
            }.decodeList()
    } catch (_: Exception) { emptyList() }

    suspend fun getRecentProducts(): List<Product> = try {
        postgrest["products"]
            .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                order("created_at", Order.DESCENDING)
                limit(20)
            }.decodeList()
    } catch (_: Exception) { emptyList() }

    suspend fun getProduct(id: String): Product? = try {
        postgrest["products"]
            .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                filter { eq("id", id) }
                // Only one row is requested, and firstOrNull turns both an unknown id and any
                // caught error into null.
                limit(1)
            }.decodeList<Product>().firstOrNull()
    } catch (_: Exception) { null }

    // ── Search with optional filters ──────────────────────────────────────────
    /**
     * Search products with optional filters.
     * @param query free-text search on title (ilike)
     * @param categoryId filter by exact category
     * @param locationLat/locationLng optional centre for radius filter
     * @param radiusKm optional radius; when both lat/lng present + radius>0, only products within radius are returned
     * @param cityFilter filter by exact city name
     */
    suspend fun searchProducts(
        query: String,
        categoryId: String?,
        locationLat: Double? = null,
        locationLng: Double? = null,
        radiusKm: Double? = null,
        cityFilter: String? = null,
    ): List<Product> = try {
        val base = postgrest["products"]
            .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                if (!categoryId.isNullOrBlank()) filter { eq("category_id", categoryId) }
                // The surrounding % wildcards make this a case-insensitive substring match, and
                // any % or _ typed by the user also act as wildcards. The filters added in this
                // block combine with AND.
                if (query.isNotBlank()) filter { ilike("title", "%$query%") }
                if (!cityFilter.isNullOrBlank()) filter { eq("location_city", cityFilter) }
                // No limit is set, so every matching row is fetched before the optional radius
                // filter runs on the device.
                order("created_at", Order.DESCENDING)
            }.decodeList<Product>()

        // Client-side radius filter using Haversine.
        if (locationLat != null && locationLng != null && radiusKm != null && radiusKm > 0) {
            // This filter runs only when lat, lng and a positive radius are all given; otherwise
            // the server result is returned unchanged. While it runs, products without both
            // coordinates are dropped.
            base.filter { p ->
                val pLat = p.locationLat
                val pLng = p.locationLng
                if (pLat == null || pLng == null) false
                else haversineKm(locationLat, locationLng, pLat, pLng) <= radiusKm
            }
        } else base
    } catch (_: Exception) { emptyList() }

    /**
     * Computes the great-circle distance in kilometres on a sphere of radius 6371 km. For example,
     * going from (0, 0) to (1, 0) gives dLat 0.017453 rad, a 7.615e-5 and c 0.017453, which is
     * about 111.19 km.
     */
    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    // ── Seller's products ─────────────────────────────────────────────────────
    suspend fun getProductsBySeller(sellerId: String): List<Product> = try {
        postgrest["products"]
            .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                // Returns all of the seller's products, newest first, with no limit.
                filter { eq("seller_id", sellerId) }
                order("created_at", Order.DESCENDING)
            }.decodeList()
    } catch (_: Exception) { emptyList() }

    /**
     * Lightweight "similar items" lookup. Returns up to [limit] products
     * in the same [categoryId], excluding [excludeProductId]. Soft-fails
     * to an empty list.
     */
    suspend fun findSimilarProducts(
        categoryId: String?,
        excludeProductId: String?,
        limit: Int = 8,
    ): List<Product> {
        // A blank category or a blank exclusion id skips the query entirely; here the exclusion id
        // is required, unlike in findSellerOtherAds.
        if (categoryId.isNullOrBlank() || excludeProductId.isNullOrBlank()) return emptyList()
        return try {
            postgrest["products"]
                .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                    filter {
                        eq("category_id", categoryId)
                        neq("id", excludeProductId)
                    }
                    order("created_at", Order.DESCENDING)
                    // The limit is converted to Long for the query builder; with the default of 8,
                    // up to eight of the newest products in the category are returned.
                    limit(limit.toLong())
                }.decodeList()
        } catch (e: Exception) {
            android.util.Log.w("SellaVel", "findSimilarProducts failed", e)
            emptyList()
        }
    }

    /**
     * "Other ads from this seller". Excludes [excludeProductId] so the
     * current item is not listed again.
     */
    suspend fun findSellerOtherAds(
        sellerId: String,
        excludeProductId: String?,
        limit: Int = 10,
    ): List<Product> {
        if (sellerId.isBlank()) return emptyList()
        return try {
            postgrest["products"]
                .select(Columns.list("*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)")) {
                    filter {
                        eq("seller_id", sellerId)
                        // Without an exclusion id, every product of the seller is eligible, up to
                        // the limit.
                        if (!excludeProductId.isNullOrBlank()) neq("id", excludeProductId)
                    }
                    order("created_at", Order.DESCENDING)
                    limit(limit.toLong())
                }.decodeList()
        } catch (e: Exception) {
            android.util.Log.w("SellaVel", "findSellerOtherAds failed", e)
            emptyList()
        }
    }

    // ── Create product ────────────────────────────────────────────────────────
    /**
     * Creates a product and its image rows. Returns a [CreateResult] so callers
     * can differentiate success from failure without swallowing exceptions.
     */
    suspend fun createProduct(
        title: String,
        description: String,
        price: Double,
        currency: String,
        negotiable: Boolean,
        condition: String,
        categoryId: String,
        locationCity: String,
        locationLat: Double?,
        locationLng: Double?,
        coverImageUrl: String,
        additionalImageUrls: List<String>,
        sellerId: String,
        // Category-specific structured specs.
        specs: Map<String, String> = emptyMap(),
        // Marks the listing as a commercial ad.
        isCommercial: Boolean = false,
    ): CreateResult = try {
        // Payload keys are database column names. Latitude and longitude are written only as a
        // pair: if either is null, neither key is sent.
        val payload = buildJsonObject {
            put("title", title)
            put("description", description)
            put("price", price)
            put("currency", currency)
            put("negotiable", negotiable)
            put("condition", condition)
            put("category_id", categoryId)
            put("location_city", locationCity)
            put("cover_image_url", coverImageUrl)
            put("seller_id", sellerId)
            put("is_commercial", isCommercial)
            if (locationLat != null && locationLng != null) {
                put("location_lat", locationLat)
                put("location_lng", locationLng)
            }
            // Persist structured specs; blank values are dropped.
            put(
                "specs",
                buildJsonObject {
                    // Specs are stored as one JSON object; for example, {color=red, size=""} is
                    // stored as {"color":"red"}.
                    specs.filterValues { it.isNotBlank() }.forEach { (k, v) -> put(k, v) }
                },
            )
        }

        // select() makes the insert return the created row, so the product id is read from that
        // row. first() throws if no row comes back, and control then goes to the catch block.
        val createdProduct = postgrest["products"]
            .insert(listOf(payload)) { select() }
            .decodeList<Product>()
            .first()

        val productId = createdProduct.id

        // Each additional URL gets its own insert, with a position equal to its list index
        // starting at 0; the cover URL goes only into cover_image_url. A failure on any of these
        // inserts reaches the catch block, so Failure is returned even though the product row and
        // any earlier image rows were already written.
        additionalImageUrls.forEachIndexed { index, url ->
            val imgPayload = buildJsonObject {
                put("product_id", productId)
                put("url", url)
                put("position", index.toLong())
            }
            postgrest["product_images"].insert(listOf(imgPayload))
        }

        CreateResult.Success(productId = productId)
    } catch (e: Exception) {
        android.util.Log.e("SellaVel", "createProduct failed", e)
        val rawMsg = e.message ?: "Unknown error"
        // The checks run top to bottom and the first substring match wins, so a message that
        // mentions both policy and network gets the permissions text. Each branch yields a
        // localized user message. The else branch appends the raw message, which is "Unknown
        // error" when the exception has none.
        val friendly = when {
            rawMsg.contains("permission", ignoreCase = true) ||
            rawMsg.contains("rls", ignoreCase = true) ||
            rawMsg.contains("policy", ignoreCase = true) ->
                "خطأ في الصلاحيات: تأكد من أنك سجّلت الدخول وحسابك مفعّل"
            rawMsg.contains("violates not-null", ignoreCase = true) ->
                "بيانات ناقصة: تأكد من تعبئة جميع الحقول المطلوبة"
            rawMsg.contains("invalid input syntax", ignoreCase = true) ->
                "صيغة بيانات خاطئة: تحقق من السعر والإحداثيات"
            rawMsg.contains("foreign key", ignoreCase = true) ->
                "مرجع غير صالح: القسم أو البائع غير موجود"
            rawMsg.contains("network", ignoreCase = true) ||
            rawMsg.contains("failed to connect", ignoreCase = true) ->
                "خطأ في الاتصال بالإنترنت"
            else -> "فشل النشر: $rawMsg"
        }
        CreateResult.Failure(friendly)
    }

    /**
     * Holds the outcome of createProduct: Success carries the new product id, and Failure carries
     * a message ready to display.
     */
    sealed class CreateResult {
        data class Success(val productId: String) : CreateResult()
        data class Failure(val error: String) : CreateResult()
    }

    // ── Image Upload ──────────────────────────────────────────────────────────
    /**
     * Uploads an image to Supabase Storage and returns its public URL,
     * or null if the upload fails.
     */
    suspend fun uploadProductImage(
        byteArray: ByteArray,
        fileName: String,
        contentType: String = "image/jpeg",
    ): String? {
        return try {
            // Re-validate magic bytes; the content type sent to storage is the
            // detected one, not the declared one.
            val verifiedMime = ImageMimeValidator.detect(byteArray) ?: run {
                android.util.Log.w("SellaVel", "uploadProductImage rejected: bytes do not match a known image signature")
                return null
            }
            // The millisecond prefix sets uploads of the same file name apart; for example, time
            // 123 and a.jpg give products/123_a.jpg. Because upsert is false, an existing object
            // at that path makes the upload throw, and the method returns null.
            val uniqueName = "products/${System.currentTimeMillis()}_$fileName"
            val ktorContentType = io.ktor.http.ContentType.parse(verifiedMime)
            storage["product_images"].upload(uniqueName, byteArray) {
                this.contentType = ktorContentType
                upsert = false
            }
            // The returned URL is built from the same bucket and path that were used for the
            // upload.
            storage["product_images"].publicUrl(uniqueName)
        } catch (e: Exception) {
            android.util.Log.e("SellaVel", "uploadProductImage failed", e)
            null
        }
    }

    // ── Update / Delete / Reserve ─────────────────────────────────────────────
    /**
     * Edits an existing product's mutable fields. Only non-null arguments are
     * sent. Returns true on success, false on any error.
     */
    suspend fun updateProduct(
        productId: String,
        title: String? = null,
        description: String? = null,
        price: Double? = null,
        negotiable: Boolean? = null,
        condition: String? = null,
        categoryId: String? = null,
        locationCity: String? = null,
        locationLat: Double? = null,
        locationLng: Double? = null,
        coverImageUrl: String? = null,
        isReserved: Boolean? = null,
        isCommercial: Boolean? = null,
        currency: String? = null,
        specs: Map<String, String>? = null,
    ): Boolean = try {
        // A null argument leaves its column untouched. Unlike createProduct, latitude and
        // longitude are sent independently, so one can be changed without the other.
        val payload = buildJsonObject {
            title?.let { put("title", it) }
            description?.let { put("description", it) }
            price?.let { put("price", it) }
            negotiable?.let { put("negotiable", it) }
            condition?.let { put("condition", it) }
            categoryId?.let { put("category_id", it) }
            locationCity?.let { put("location_city", it) }
            locationLat?.let { put("location_lat", it) }
            locationLng?.let { put("location_lng", it) }
            coverImageUrl?.let { put("cover_image_url", it) }
            isReserved?.let { put("is_reserved", it) }
            isCommercial?.let { put("is_commercial", it) }
            currency?.let { put("currency", it) }
            // Given specs replace the stored ones whole, blank values dropped as in createProduct.
            specs?.let { put("specs", buildJsonObject { it.filterValues { v -> v.isNotBlank() }.forEach { (k, v) -> put(k, v) } }) }
        }
        // The id filter limits the update to one product. A result of true means only that the
        // request did not throw, not that a row matched.
        postgrest["products"].update(payload) {
            filter { eq("id", productId) }
        }
        true
    } catch (e: Exception) {
        android.util.Log.e("SellaVel", "updateProduct failed", e)
        false
    }

    /**
     * Permanently deletes a product. Returns true on success, false on any error.
     */
    suspend fun deleteProduct(productId: String): Boolean = try {
        // As with updateProduct, success is reported whenever the call does not throw.
        postgrest["products"].delete {
            filter { eq("id", productId) }
        }
        true
    } catch (e: Exception) {
        android.util.Log.e("SellaVel", "deleteProduct failed", e)
        false
    }

    /**
     * Sets the per-ad "محجوز" flag (`products.is_reserved`). Returns the new
     * reservation state, or null on failure.
     */
    suspend fun setReserved(productId: String, reserved: Boolean): Boolean? = try {
        val payload = buildJsonObject {
            put("is_reserved", reserved)
        }
        // The returned value is the requested reserved flag, echoed back once the update completes
        // without throwing; the selected row is not read.
        postgrest["products"].update(payload) {
            filter { eq("id", productId) }
            select()
        }
        reserved
    } catch (e: Exception) {
        android.util.Log.e("SellaVel", "setReserved failed", e)
        null
    }

    // ── Interactions ─────────────────────────────────────────────────────────
    suspend fun incrementView(productId: String, userId: String?): Boolean {
        return try {
            // A null userId is written as JSON null for p_user_id.
            val payload = buildJsonObject {
                put("p_product_id", productId)
                put("p_user_id", userId)
            }
            // The counting happens inside the increment_product_view database function; this
            // method only reports whether the call threw.
            postgrest.rpc("increment_product_view", payload)
            true
        } catch (e: Exception) {
            android.util.Log.e("SellaVel", "incrementView RPC failed", e)
            false
        }
    }

    suspend fun toggleFavorite(productId: String, userId: String, isFav: Boolean): Boolean {
        return try {
            // isFav is the desired state: true inserts a favorites row, and false deletes the rows
            // matching both the user and the product. Errors return false without being logged.
            if (isFav) {
                postgrest["favorites"].insert(listOf(buildJsonObject {
                    put("user_id", userId)
                    put("product_id", productId)
                }))
            } else {
                postgrest["favorites"].delete {
                    filter {
                        eq("user_id", userId)
                        eq("product_id", productId)
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getFavoriteProducts(userId: String): List<Product> {
        return try {
            // Queries the favorites rows of the user and embeds each linked product, with the same
            // seller, category and image embeds as the product queries, decoding the rows as
            // Favorite.
            val favorites = postgrest["favorites"]
                .select(Columns.list("product:products(*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*))")) {
                    filter { eq("user_id", userId) }
                }
                .decodeList<Favorite>()
            
            // Favorites whose product is null are dropped.
            favorites.mapNotNull { it.product }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun isFavorite(productId: String, userId: String): Boolean {
        return try {
            // The result is true when at least one favorites row matches both ids; any error also
            // reads as false.
            val res = postgrest["favorites"]
                .select(Columns.ALL) {
                    filter {
                        eq("user_id", userId)
                        eq("product_id", productId)
                    }
                }
                .decodeList<Favorite>()
            res.isNotEmpty()
        } catch (_: Exception) { false }
    }
}
