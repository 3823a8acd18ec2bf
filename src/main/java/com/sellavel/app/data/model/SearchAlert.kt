/*
 * Saved search alert decoded from snake_case fields; every property has a default, so absent
 * fields still decode, and push notification defaults to on.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchAlert(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    val label: String = "",
    @SerialName("filter_json") val filterJson: String = "",
    @SerialName("notify_push") val notifyPush: Boolean = true,
    @SerialName("created_at") val createdAt: String = ""
)
