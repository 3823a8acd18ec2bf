package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Main categories have no parent; a subcategory names its main category in parentId. The icon key
 * is passed as iconName and read as iconKey, and name falls back to the Arabic name when the row
 * has none.
 */
@Serializable
data class Category(
    val id: String = "",
    @SerialName("name_ar") val nameAr: String = "",
    @SerialName("icon_key") val iconName: String = "",
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("name") val name: String = nameAr
) {
    val iconKey: String get() = iconName
}
