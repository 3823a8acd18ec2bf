package com.sellavel.app.data.remote

import com.sellavel.app.data.model.ReportReason
import com.sellavel.app.data.model.ReportTargetType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Submits user reports to the `reports` table.
 *
 * The client picks the populated FK column by `targetType`:
 *   - `USER`     → `profile_id`     (the reported user)
 *   - `LISTING`  → `product_id`
 */
class ReportsRepository {

    /**
     * A failed require or insert error comes back as Result.failure instead of being thrown.
     */
    suspend fun submit(
        reporterId: String?,
        targetType: ReportTargetType,
        targetUserId: String?,
        targetProductId: String?,
        threadId: String?,
        reason: ReportReason,
        description: String?,
    ): Result<Unit> = runCatching {
        // Client-side check that the target id matching the target type is present.
        when (targetType) {
            ReportTargetType.USER -> require(targetUserId != null) {
                "user-target reports require targetUserId"
            }
            ReportTargetType.LISTING -> require(targetProductId != null) {
                "listing-target reports require targetProductId"
            }
        }

        val payload = buildJsonObject {
            // A null reporterId is sent as an explicit JSON null, not omitted.
            put("reporter_id", reporterId)
            put("target_type", targetType.key)
            put("reason", reason.key)
            // Null or blank descriptions are left out of the payload entirely.
            description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
            threadId?.let { put("chat_thread_id", it) }
            when (targetType) {
                // The !! cannot fail here, because the require above already rejected a null id
                // for this target type.
                ReportTargetType.USER -> put("profile_id", targetUserId!!)
                ReportTargetType.LISTING -> put("product_id", targetProductId!!)
            }
        }
        SupabaseProvider.postgrest.from("reports").insert(payload)
        Unit
    }
}
