/*
 * Records and reverses account deletion requests across two PostgREST tables: a row in
 * account_deletions and an is_deletion_pending flag on the user's profiles row. requestDeletion
 * inserts the request first and sets the flag only after that insert has returned. cancelPending
 * likewise updates the request before clearing the flag.
 */
package com.sellavel.app.data.remote

import android.util.Log
import com.sellavel.app.data.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Handles account deletion requests through PostgREST, with a 60-day grace period
 * until `scheduled_for`.
 */
class AccountDeletionRepository {

    private val postgrest = SupabaseProvider.postgrest

    /** Requests the account's deletion: INSERT with `scheduled_for = now + 60 days`, and flags the profile. */
    suspend fun requestDeletion(user: User, reason: String?): Result<String> {
        return runCatching {
            // Truncating to microseconds matches the precision Postgres timestamps store.
            val scheduledFor = Instant.now().plus(Duration.ofDays(60))
                .truncatedTo(ChronoUnit.MICROS).toString()
            val row = buildJsonObject {
                put("user_id", user.id)
                put("status", "pending")
                // A null or blank reason is left out of the row entirely.
                if (!reason.isNullOrBlank()) put("reason", reason)
                put("scheduled_for", scheduledFor)
            }
            // select() makes the insert return the stored row; first() throws on an empty result,
            // which runCatching turns into a failure.
            val inserted = postgrest.from("account_deletions")
                .insert(listOf(row)) { select() }
                .decodeList<DeletionRow>().first()
            postgrest.from("profiles").update(buildJsonObject { put("is_deletion_pending", true) }) {
                filter { eq("id", user.id) }
            }
            // Falls back to the locally computed time if the returned scheduled_for is blank.
            inserted.scheduledFor.ifBlank { scheduledFor }
        }
    }

    /** Cancels the scheduled deletion (`status='pending' → 'cancelled'`) and clears the profile's flag. */
    suspend fun cancelPending(userId: String): Boolean = try {
        postgrest.from("account_deletions").update(buildJsonObject {
            put("status", "cancelled")
            put("cancelled_at", Instant.now().truncatedTo(ChronoUnit.MICROS).toString())
        }) {
            // Only pending rows change, so a request that is no longer pending is not rewritten.
            filter { eq("user_id", userId); eq("status", "pending") }
        }
        postgrest.from("profiles").update(buildJsonObject { put("is_deletion_pending", false) }) {
            filter { eq("id", userId) }
        }
        true
    } catch (e: Exception) {
        // Errors are logged and reported as false rather than thrown.
        Log.w("SellaVel", "cancelPending failed: ${e.message}"); false
    }

    /**
     * The empty default lets decoding succeed when the returned row has no scheduled_for field.
     */
    @Serializable
    private data class DeletionRow(@SerialName("scheduled_for") val scheduledFor: String = "")
}
