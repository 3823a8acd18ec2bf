package com.sellavel.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The private phone and city from `user_settings`. Both are nullable, so a row without them still
 * decodes and the profile's own values are kept.
 */
@Serializable
data class UserSettingsRow(
    val phone: String? = null,
    val city: String? = null
)
