package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status holds a [DealStatus.raw] value. confirmedAt and expiresAt stay null until the deal is
 * confirmed.
 */
@Serializable
data class Deal(
    val id: String = "",
    @SerialName("product_id") val productId: String = "",
    @SerialName("buyer_id") val buyerId: String = "",
    @SerialName("seller_id") val sellerId: String = "",
    val status: String = "",
    @SerialName("requested_by") val requestedBy: String = "",
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null
)
