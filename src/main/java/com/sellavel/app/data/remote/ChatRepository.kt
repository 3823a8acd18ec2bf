package com.sellavel.app.data.remote

import android.util.Log
import com.sellavel.app.data.model.ChatMessage
import com.sellavel.app.data.model.ChatThread
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.User
import com.sellavel.app.util.ImageMimeValidator
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.http.ContentType
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ChatRepository {

    private val postgrest: Postgrest = SupabaseProvider.postgrest

    // Thread rows with the embedded product (seller, category, images) and both participant profiles.
    private val threadColumns = Columns.list(
        "*, product:products(*, seller:profiles!products_seller_id_fkey(*), category:categories!products_category_id_fkey(*), product_images(*)), buyer:profiles!chat_threads_buyer_id_fkey(*), seller:profiles!chat_threads_seller_id_fkey(*)"
    )

    suspend fun findOrCreateThread(productId: String, buyerId: String): String? {
        return try {
            val existing = postgrest.from("chat_threads")
                .select(columns = threadColumns) {
                    filter { eq("product_id", productId); eq("buyer_id", buyerId) }
                    limit(1)
                }
                .decodeList<ChatThread>()
            // A thread for this product and buyer is reused, so repeat calls return the same ID.
            if (existing.isNotEmpty()) return existing.first().id

            val product = postgrest.from("products")
                .select(columns = Columns.list("*, seller:profiles!products_seller_id_fkey(*)")) {
                    filter { eq("id", productId) }
                    limit(1)
                }
                .decodeList<Product>()
                .firstOrNull() ?: return null

            // A seller cannot open a thread with themselves on their own product; this returns
            // null without inserting.
            if (product.sellerId == buyerId) return null

            val threadData = buildJsonObject {
                put("product_id", productId)
                put("buyer_id", buyerId)
                put("seller_id", product.sellerId)
            }
            // select() inside the insert asks PostgREST to return the created row.
            val created = postgrest.from("chat_threads")
                .insert(listOf(threadData)) {
                    select()
                }
                .decodeSingle<ChatThread>()
            created.id
        } catch (_: Exception) {
            null
        }
    }

    suspend fun getThread(threadId: String): ChatThread? {
        return try {
            postgrest.from("chat_threads")
                .select(columns = threadColumns) {
                    filter { eq("id", threadId) }
                    limit(1)
                }
                .decodeList<ChatThread>()
                .firstOrNull()
        } catch (_: Exception) { null }
    }

    suspend fun getThreadsForUser(userId: String): List<ChatThread> {
        return try {
            postgrest.from("chat_threads")
                .select(columns = threadColumns) {
                    filter { or { eq("buyer_id", userId); eq("seller_id", userId) } }
                    // Threads where the user is either buyer or seller, newest first.
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<ChatThread>()
        } catch (_: Exception) { emptyList() }
    }

    suspend fun getMessages(threadId: String): List<ChatMessage> {
        return try {
            postgrest.from("messages")
                .select() {
                    filter { eq("thread_id", threadId) }
                    // Oldest first, so the list reads top to bottom in send order.
                    order("created_at", Order.ASCENDING)
                }
                .decodeList<ChatMessage>()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Count unread messages for [userId] across all their chat threads.
     * Only counts messages that were NOT sent by the current user and have is_read = false.
     * Queries in batches of 50 thread IDs.
     */
    suspend fun getUnreadMessageCount(userId: String): Int {
        return try {
            val threadIds = getThreadsForUser(userId).map { it.id }
            if (threadIds.isEmpty()) return 0
            var total = 0
            // Thread IDs go in groups of 50 to keep each isIn list bounded; 120 threads make three
            // queries of 50, 50 and 20.
            for (chunk in threadIds.chunked(50)) {
                val unread = postgrest.from("messages")
                    .select(columns = Columns.list("id")) {
                        filter {
                            eq("is_read", false)
                            neq("sender_id", userId)
                            isIn("thread_id", chunk)
                        }
                    }
                    .decodeList<ChatMessage>()
                total += unread.size
            }
            total
        } catch (e: Exception) {
            Log.e("SellaVel", "getUnreadMessageCount failed", e)
            // A failure also reports 0, so callers cannot tell an error from no unread messages.
            0
        }
    }

    /**
     * Mark all unread messages in a thread as read for the given user.
     * Only updates messages sent by the *other* user (not messages from [userId] themselves).
     */
    suspend fun markThreadAsRead(threadId: String, userId: String): Boolean {
        return try {
            // PostgreSQL timestamps hold at most microseconds, so the instant is cut to that
            // precision before being sent as an ISO-8601 string, e.g.
            // "2024-01-01T10:15:30.123456Z".
            val nowIsoRfc3339 = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()
            val updateData = buildJsonObject {
                put("is_read", true)
                put("read_at", nowIsoRfc3339)
            }
            postgrest.from("messages")
                .update(updateData) {
                    filter {
                        eq("thread_id", threadId)
                        neq("sender_id", userId)
                        // Rows already marked read are left alone, so their existing read_at is
                        // never overwritten.
                        eq("is_read", false)
                    }
                }
            // Returns true even when no row matched, so true means only that the request did not
            // throw.
            true
        } catch (e: Exception) {
            Log.e("SellaVel", "markThreadAsRead failed", e)
            false
        }
    }

    suspend fun sendMessage(
        threadId: String, senderId: String, text: String, imageUrl: String? = null
    ): Boolean {
        return try {
            val msgData = buildJsonObject {
                put("thread_id", threadId)
                put("sender_id", senderId)
                put("text", text)
                // With no image, the image_url key is left out rather than sent as null.
                if (imageUrl != null) put("image_url", imageUrl)
            }
            postgrest.from("messages").insert(listOf(msgData))
            true
        } catch (_: Exception) { false }
    }

    /**
     * Always returns a no-op cancel.
     */
    @Suppress("UNUSED_PARAMETER")
    fun subscribeToMessages(
        threadId: String,
        onNewMessage: (ChatMessage) -> Unit
    ): () -> Unit = { }

    /**
     * Uploads a chat image and returns its public URL.
     *
     * Chat images reuse the `product_images` bucket under a `chat/` prefix.
     *
     * The image type is detected from the magic bytes before upload; bytes that
     * match no known image signature are rejected.
     */
    suspend fun uploadChatImage(
        byteArray: ByteArray,
        fileName: String,
        contentType: String = "image/jpeg"
    ): String? {
        return try {
            // The detected type is used for the upload; the declared content type is ignored.
            val verifiedMime = ImageMimeValidator.detect(byteArray) ?: run {
                Log.w("SellaVel", "uploadChatImage rejected: bytes do not match a known image signature")
                return null
            }
            // The millisecond prefix keeps repeated uploads of the same file name on separate
            // paths.
            val path = "chat/${System.currentTimeMillis()}_$fileName"
            val ktorContentType = ContentType.parse(verifiedMime)
            SupabaseProvider.storage.from("product_images").upload(path = path, data = byteArray) {
                this.contentType = ktorContentType
                // With upsert off, an existing object at the same path makes the upload throw, and
                // the method returns null.
                upsert = false
            }
            SupabaseProvider.storage.from("product_images").publicUrl(path)
        } catch (e: Exception) {
            Log.e("SellaVel", "uploadChatImage failed", e)
            null
        }
    }

    /**
     * Returns null when no profile matches, when last_seen is empty, or when the request fails.
     */
    suspend fun getOtherUserLastSeen(userId: String): String? {
        return try {
            postgrest.from("profiles")
                .select(columns = Columns.list("last_seen")) {
                    filter { eq("id", userId) }
                }
                .decodeList<User>()
                .firstOrNull()?.lastSeen
        } catch (_: Exception) { null }
    }

}
