/*
 * Builds a user's data export. exportAll puts the profile and six Postgrest queries each in its
 * own runCatching, so a failed section does not stop the others. Each private record class decodes
 * rows and flattens them to string maps through toMap. sectionOrError wraps each section in a
 * count/items object, and the result is pretty-printed into a timestamped file under the cache
 * directory. The queries run one after another in the order listed, and only a failure outside
 * those per-section guards, such as writing the file, makes the returned Result a failure.
 */
package com.sellavel.app.data.remote

import android.content.Context
import com.sellavel.app.data.model.User
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.io.File
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds a JSON dump of the current user's data and writes it to a file
 * under the app's cache directory ("exports").
 *
 * Sections:
 *   - profile           (fields of the given User)
 *   - listings          (products where seller_id = uid)
 *   - ratings_given     (ratings where rater_id = uid)
 *   - ratings_received  (ratings where rated_user_id = uid)
 *   - favorites         (favorites joined to product title and price)
 *   - chat_threads      (chat_threads where buyer_id or seller_id = uid)
 *   - messages          (messages where sender_id = uid, newest 1000)
 *
 * Sections that fail return an empty array + "error" key; a partial export still succeeds.
 */
class ExportRepository(private val context: Context) {

    /**
     * The shared client from SupabaseProvider; every fetch method below queries through it.
     */
    private val postgrest = SupabaseProvider.postgrest

    /**
     * Every field has a default, so a row missing a column decodes to "", 0.0 or "SAR". FavRecord
     * also reuses this class for its embedded product.
     */
    @kotlinx.serialization.Serializable
    private data class ProductRecord(
        val id: String = "",
        val title: String = "",
        val description: String = "",
        val price: Double = 0.0,
        val currency: String = "SAR",
        @SerialName("location_city") val locationCity: String = "",
        @SerialName("created_at") val createdAt: String = "",
    ) {
        /**
         * linkedMapOf keeps insertion order, so the exported JSON fields appear in this order.
         * Price is stringified, e.g. 25 becomes "25.0".
         */
        fun toMap(): LinkedHashMap<String, String> = linkedMapOf(
            "id" to id,
            "title" to title,
            "description" to description,
            "price" to price.toString(),
            "currency" to currency,
            "location_city" to locationCity,
            "created_at" to createdAt,
        )
    }

    @kotlinx.serialization.Serializable
    private data class RatingRecord(
        val id: String = "",
        @SerialName("rater_id") val raterId: String = "",
        @SerialName("rated_user_id") val ratedUserId: String = "",
        @SerialName("product_id") val productId: String = "",
        val stars: Int = 0,
        val comment: String = "",
        @SerialName("created_at") val createdAt: String = "",
    ) {
        /**
         * Stars is turned into text, e.g. 4 becomes "4", because sectionOrError only accepts
         * string values.
         */
        fun toMap(): LinkedHashMap<String, String> = linkedMapOf(
            "id" to id,
            "rater_id" to raterId,
            "rated_user_id" to ratedUserId,
            "product_id" to productId,
            "stars" to stars.toString(),
            "comment" to comment,
            "created_at" to createdAt,
        )
    }

    /**
     * product holds the embedded object that the favorites query selects under the alias
     * "product". It stays null when the row has none.
     */
    @kotlinx.serialization.Serializable
    private data class FavRecord(
        @SerialName("product_id") val productId: String = "",
        val product: ProductRecord? = null,
    ) {
        /**
         * A null product gives empty title and price strings rather than omitting the keys, e.g.
         * price 12.5 becomes "12.5" and a missing product gives "".
         */
        fun toMap(): LinkedHashMap<String, String> = linkedMapOf(
            "product_id" to productId,
            "product_title" to (product?.title ?: ""),
            "product_price" to (product?.price?.toString() ?: ""),
        )
    }

    @kotlinx.serialization.Serializable
    private data class ThreadRecord(
        val id: String = "",
        @SerialName("buyer_id") val buyerId: String = "",
        @SerialName("seller_id") val sellerId: String = "",
        @SerialName("product_id") val productId: String = "",
        @SerialName("created_at") val createdAt: String = "",
    ) {
        fun toMap(): LinkedHashMap<String, String> = linkedMapOf(
            "id" to id,
            "buyer_id" to buyerId,
            "seller_id" to sellerId,
            "product_id" to productId,
            "created_at" to createdAt,
        )
    }

    @kotlinx.serialization.Serializable
    private data class MessageRecord(
        val id: String = "",
        @SerialName("thread_id") val threadId: String = "",
        val text: String = "",
        @SerialName("created_at") val createdAt: String = "",
    ) {
        fun toMap(): LinkedHashMap<String, String> = linkedMapOf(
            "id" to id,
            "thread_id" to threadId,
            "text" to text,
            "created_at" to createdAt,
        )
    }

    /**
     * Query errors are caught per section and never reach this outer runCatching. Only errors from
     * building the JSON, creating the directory or writing the file turn the Result into a
     * failure.
     */
    suspend fun exportAll(user: User): Result<File> = runCatching {
        val uid = user.id

        // The profile is wrapped in runCatching so it passes through sectionOrError like the
        // fetched sections. Nullable user fields become "" so every value is a string.
        val profile = runCatching {
            listOf(
                mapOf(
                    "id" to user.id,
                    "name" to user.name,
                    "phone" to (user.phone ?: ""),
                    "city" to (user.city ?: ""),
                    "avatar_url" to (user.avatarUrl ?: ""),
                    "is_verified" to user.isVerified.toString(),
                    "rating" to user.rating.toString(),
                    "rating_count" to user.ratingCount.toString(),
                )
            )
        }

        // Each suspend call finishes before the next one starts. An exception is stored in its
        // Result and the later fetches still run.
        val listings = runCatching { fetchListings(uid) }
        val ratingsGiven = runCatching { fetchRatingsGiven(uid) }
        val ratingsReceived = runCatching { fetchRatingsReceived(uid) }
        val favorites = runCatching { fetchFavorites(uid) }
        val chats = runCatching { fetchChatThreads(uid) }
        val messages = runCatching { fetchMessages(uid) }

        // Metadata keys come first, then one object per section. exported_at is Instant's ISO-8601
        // UTC text.
        val exportObj = buildJsonObject {
            put("schema_version", "1")
            put("exported_at", Instant.now().toString())
            put("user_id", uid)
            put("profile", sectionOrError(profile.getOrNull(), profile.exceptionOrNull()))
            put("listings", sectionOrError(listings.getOrNull(), listings.exceptionOrNull()))
            put("ratings_given",
                sectionOrError(ratingsGiven.getOrNull(), ratingsGiven.exceptionOrNull()))
            put("ratings_received",
                sectionOrError(ratingsReceived.getOrNull(), ratingsReceived.exceptionOrNull()))
            put("favorites", sectionOrError(favorites.getOrNull(), favorites.exceptionOrNull()))
            put("chat_threads", sectionOrError(chats.getOrNull(), chats.exceptionOrNull()))
            put("messages", sectionOrError(messages.getOrNull(), messages.exceptionOrNull()))
        }

        // The return value of mkdirs is ignored. If the directory is missing, writeText throws and
        // the outer runCatching reports the failure.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The millisecond timestamp keeps file names distinct across repeated exports for the same
        // uid. Earlier files are not deleted here.
        val file = File(dir, "al-souq-export-${uid}-${System.currentTimeMillis()}.json")
        file.writeText(prettyJson.encodeToString(JsonObject.serializer(), exportObj))
        file
    }

    private suspend fun fetchListings(uid: String): List<Map<String, String>> = postgrest
        .from("products")
        .select(Columns.ALL) {
            filter { eq("seller_id", uid) }
            // Newest listings come first.
            order("created_at", Order.DESCENDING)
        }
        .decodeList<ProductRecord>()
        .map(ProductRecord::toMap)

    private suspend fun fetchRatingsGiven(uid: String): List<Map<String, String>> = postgrest
        .from("ratings")
        .select(Columns.ALL) {
            filter { eq("rater_id", uid) }
        }
        .decodeList<RatingRecord>()
        .map(RatingRecord::toMap)

    private suspend fun fetchRatingsReceived(uid: String): List<Map<String, String>> = postgrest
        .from("ratings")
        .select(Columns.ALL) {
            filter { eq("rated_user_id", uid) }
        }
        .decodeList<RatingRecord>()
        .map(RatingRecord::toMap)

    private suspend fun fetchFavorites(uid: String): List<Map<String, String>> = postgrest
        .from("favorites")
        .select(Columns.list("product_id, product:products(title,price,location_city)")) {
            filter { eq("user_id", uid) }
        }
        .decodeList<FavRecord>()
        .map(FavRecord::toMap)

    private suspend fun fetchChatThreads(uid: String): List<Map<String, String>> = postgrest
        .from("chat_threads")
        .select(Columns.ALL) {
            filter {
                // A thread matches when the user is either buyer or seller. A row where the user
                // is both is still returned once.
                or {
                    eq("buyer_id", uid)
                    eq("seller_id", uid)
                }
            }
            order("created_at", Order.DESCENDING)
        }
        .decodeList<ThreadRecord>()
        .map(ThreadRecord::toMap)

    private suspend fun fetchMessages(uid: String): List<Map<String, String>> = postgrest
        .from("messages")
        .select(Columns.ALL) {
            filter { eq("sender_id", uid) }
            order("created_at", Order.DESCENDING)
            // The limit applies after the descending order, so the newest 1000 messages are kept
            // and older ones are left out. The section's count is therefore at most 1000.
            limit(1000)
        }
        .decodeList<MessageRecord>()
        .map(MessageRecord::toMap)

    /**
     * Both arguments come from the same Result, so one is null and the other is set. With data,
     * e.g. 3 rows, it writes {"count":3,"items":[...]}. With an error it writes count 0, an empty
     * items array, and the exception message, or "unknown" if the message is null.
     */
    private fun sectionOrError(
        data: List<Map<String, String>>?,
        err: Throwable?,
    ): JsonObject = buildJsonObject {
        if (err == null && data != null) {
            put("count", data.size)
            put("items", buildJsonArray {
                data.forEach { row ->
                    add(buildJsonObject {
                        // Values are put as JSON strings, so numbers appear quoted, e.g. "stars":
                        // "4".
                        row.forEach { (k, v) -> put(k, v) }
                    })
                }
            })
        } else {
            put("count", 0)
            put("items", buildJsonArray { })
            put("error", err?.message ?: "unknown")
        }
    }

    /**
     * Property initializers run during construction, so this is set before exportAll can use it
     * even though it is declared last. prettyPrint indents the written file.
     */
    private val prettyJson = Json { prettyPrint = true }
}
