/*
 * Holds one user's profile data as a class that kotlinx.serialization can encode and decode.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent. The SerialName
 * annotations map snake_case keys such as avatar_url onto these camelCase properties.
 */
@Serializable
data class User(
    val id: String = "",
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val phone: String? = null,
    val city: String? = null,
    @SerialName("is_verified") val isVerified: Boolean = false,
    val rating: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("member_since") val memberSince: String = "2024",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_seen") val lastSeen: String? = null
)
