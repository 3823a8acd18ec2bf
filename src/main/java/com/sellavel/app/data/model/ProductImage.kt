/*
 * Serializable image record for a product; product_id maps to productId and position defaults to
 * 0.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductImage(
    val id: String = "",
    @SerialName("product_id") val productId: String = "",
    val url: String = "",
    val position: Int = 0,
)
