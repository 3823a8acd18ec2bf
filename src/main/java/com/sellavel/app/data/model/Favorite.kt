/*
 * Serializable user-product link; user_id and product_id map from snake_case keys, and the product
 * may be embedded.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Favorite(
    @SerialName("user_id") val userId: String = "",
    @SerialName("product_id") val productId: String = "",
    val product: Product? = null,
)
