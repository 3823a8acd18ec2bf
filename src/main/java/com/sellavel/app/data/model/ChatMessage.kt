package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a row selected with only some columns (such as just the id) still
 * decodes. The message body is stored in the "text" column.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    @SerialName("thread_id") val threadId: String = "",
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("text") val content: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String = ""
)
