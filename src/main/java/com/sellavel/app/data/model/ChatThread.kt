package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a row returned without the product and profile embeds still
 * decodes.
 */
@Serializable
data class ChatThread(
    val id: String = "",
    @SerialName("product_id") val productId: String = "",
    @SerialName("buyer_id") val buyerId: String = "",
    @SerialName("seller_id") val sellerId: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val product: Product? = null,
    val buyer: User? = null,
    val seller: User? = null
)
