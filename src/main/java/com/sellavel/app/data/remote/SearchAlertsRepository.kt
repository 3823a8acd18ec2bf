/*
 * Keeps an in-memory list of a user's search alerts in step with the search_alerts table through
 * Postgrest calls. Each write method makes the remote call first and changes the StateFlow only if
 * that call does not throw, so the cache follows successful writes. listForUser replaces the whole
 * cache, create adds to the front, setPushEnabled edits one entry and delete removes one entry by
 * id.
 */
package com.sellavel.app.data.remote

import android.util.Log
import com.sellavel.app.data.model.SearchAlert
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Search alerts stored in the `search_alerts` table. A user saves a
 * filter; [alerts] caches the alerts loaded or changed through this
 * repository.
 */
class SearchAlertsRepository {

    /**
     * Every change assigns a new list to value, so collectors of alerts see each update.
     */
    private val _alerts = MutableStateFlow<List<SearchAlert>>(emptyList())
    val alerts: StateFlow<List<SearchAlert>> = _alerts.asStateFlow()

    /** Loads the user's alerts, newest first; on failure returns the cached list. */
    suspend fun listForUser(userId: String): List<SearchAlert> {
        val result = runCatching {
            SupabaseProvider.postgrest
                .from("search_alerts")
                .select(Columns.list("*")) {
                    filter { eq("user_id", userId) }
                    order("created_at", Order.DESCENDING)
                }
                .decodeAs<List<SearchAlert>>()
        }
        result.onSuccess { list -> _alerts.value = list }
        result.onFailure { Log.w("SellaVel/SA", "listForUser failed: ${it.message}") }
        // On failure this returns whatever the cache already holds, such as an empty list before
        // any successful load.
        return result.getOrDefault(_alerts.value)
    }

    /**
     * Create an alert. `filterJsonBlob` is the caller's already-
     * serialised filter, stored as a JSON string.
     */
    suspend fun create(
        userId: String,
        label: String,
        filterJsonBlob: String,
    ): Result<SearchAlert> = runCatching {
        val rows = SupabaseProvider.postgrest
            .from("search_alerts")
            .insert(
                buildJsonObject {
                    put("user_id", userId)
                    put("label", label)
                    // JsonPrimitive stores the blob as a JSON string value, not as a nested
                    // object.
                    put("filter_json", JsonPrimitive(filterJsonBlob))
                    put("notify_push", true)
                },
            ) { select() }
            .decodeAs<List<SearchAlert>>()
        // select() makes the insert return the new row; first() throws if no row comes back, which
        // runCatching turns into a failure and leaves the cache unchanged.
        val created = rows.first()
        // Adding to the front keeps the newest-first order that listForUser loads.
        _alerts.value = listOf(created) + _alerts.value
        created
    }

    suspend fun setPushEnabled(alertId: String, enabled: Boolean): Result<Unit> = runCatching {
        SupabaseProvider.postgrest
            .from("search_alerts")
            .update(buildJsonObject { put("notify_push", enabled) }) { filter { eq("id", alertId) } }
        // An id that is not in the cache leaves the list as it was.
        _alerts.value = _alerts.value.map {
            if (it.id == alertId) it.copy(notifyPush = enabled) else it
        }
        Unit
    }

    suspend fun delete(alertId: String): Result<Unit> = runCatching {
        SupabaseProvider.postgrest
            .from("search_alerts")
            .delete { filter { eq("id", alertId) } }
        _alerts.value = _alerts.value.filter { it.id != alertId }
        Unit
    }

    /**
     * Empties only the local cache and makes no server call.
     */
    fun clearLocal() { _alerts.value = emptyList() }
}
