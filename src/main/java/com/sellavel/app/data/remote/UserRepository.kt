/*
 * Reads and writes user rows in the "profiles" table and stores avatar images, using the shared
 * Postgrest and Storage clients from SupabaseProvider. Every method catches any Exception and
 * returns null or false, so a caller cannot tell a missing row from a failed request. An avatar
 * upload stores the file first and then writes its public URL into the profile row; if that update
 * throws, the file stays stored and null is returned.
 */
package com.sellavel.app.data.remote

import android.util.Log
import com.sellavel.app.data.model.User
import io.github.jan.supabase.postgrest.query.Columns
import io.ktor.http.ContentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UserRepository {

    private val postgrest = SupabaseProvider.postgrest
    private val storage = SupabaseProvider.storage

    // ─── READ ─────────────────────────────────────────────────────────────

    suspend fun getUser(userId: String): User? {
        return try {
            val result = postgrest
                .from("profiles")
                .select(Columns.ALL) {
                    filter { eq("id", userId) }
                }
            // Keeps the first decoded row, so an empty result gives null, the same as a failure.
            result.decodeList<User>().firstOrNull()
        } catch (e: Exception) {
            Log.w("SellaVel", "getUser failed: ${e.message}")
            null
        }
    }

    suspend fun pingLastSeen(): Boolean {
        return try {
            // No user id is passed; the database function itself decides which row to touch.
            postgrest.rpc("update_last_seen")
            true
        } catch (e: Exception) {
            Log.w("SellaVel", "pingLastSeen failed: ${e.message}")
            false
        }
    }

    suspend fun getLastSeen(userId: String): String? {
        return try {
            val result = postgrest
                .from("profiles")
                .select(Columns.list("last_seen")) {
                    filter { eq("id", userId) }
                }
            // Only last_seen is selected, so decoding into User works only if its other fields are
            // optional or defaulted; otherwise decoding throws and this returns null.
            result.decodeList<User>().firstOrNull()?.lastSeen
        } catch (e: Exception) {
            null
        }
    }

    // ─── AVATAR ───────────────────────────────────────────────────────────

    /**
     * Upload avatar to Supabase Storage and update profiles.avatar_url.
     */
    suspend fun uploadAvatar(
        userId: String,
        byteArray: ByteArray,
        fileName: String,
        contentType: String = "image/jpeg"
    ): String? {
        return try {
            // For userId "u1", fileName "a.jpg" and time 123 this gives "avatars/u1_123_a.jpg", so
            // repeated uploads get distinct paths.
            val filePath = "avatars/${userId}_${System.currentTimeMillis()}_$fileName"
            // A malformed contentType makes parse throw, which the catch below turns into null.
            val contentTypeHeader = ContentType.parse(contentType)
            storage.from("avatars").upload(filePath, byteArray) {
                this.contentType = contentTypeHeader
                upsert = true
            }

            val publicUrl = storage.from("avatars").publicUrl(filePath)

            postgrest
                .from("profiles")
                .update(buildJsonObject { put("avatar_url", publicUrl) }) {
                    filter { eq("id", userId) }
                }

            publicUrl
        } catch (e: Exception) {
            Log.e("SellaVel", "uploadAvatar failed", e)
            null
        }
    }
}
