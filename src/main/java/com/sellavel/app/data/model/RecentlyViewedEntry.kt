/*
 * Records a product a user viewed, with the view time and optionally the full product.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * product is null unless the payload embeds it.
 */
@Serializable
data class RecentlyViewedEntry(
    @SerialName("product_id") val productId: String = "",
    val product: Product? = null,
    @SerialName("viewed_at") val viewedAt: String = ""
)
