/*
 * Models one user's star rating and comment about another user, tied to a product.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults on every field let kotlinx decoding accept payloads that omit keys.
 */
@Serializable
data class Rating(
    val id: String = "",
    @SerialName("rater_id") val raterId: String = "",
    @SerialName("rated_user_id") val ratedUserId: String = "",
    @SerialName("product_id") val productId: String = "",
    val stars: Int = 0,
    val comment: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
