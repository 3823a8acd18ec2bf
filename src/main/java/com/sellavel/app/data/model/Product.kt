/*
 * Models a product listing that kotlinx.serialization decodes from JSON, mapping snake_case keys
 * to camelCase properties through SerialName. Computed getters derive display values from the
 * stored fields: a currency symbol, a condition label resource via ItemCondition, and an ordered
 * list of image URLs.
 */
package com.sellavel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out any key still decodes, and the
 * nullable fields stay null when their key is absent.
 */
@Serializable
data class Product(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val currency: String = "SAR",
    val negotiable: Boolean = true,
    val condition: String = "used",

    @SerialName("category_id")
    val categoryId: String = "",

    @SerialName("location_city")
    val locationCity: String = "",
    @SerialName("location_country")
    val locationCountry: String = "السعودية",
    @SerialName("location_lat")
    val locationLat: Double? = null,
    @SerialName("location_lng")
    val locationLng: Double? = null,

    @SerialName("cover_image_url")
    val coverImageUrl: String = "",

    @SerialName("seller_id")
    val sellerId: String = "",

    @SerialName("is_featured")
    val isFeatured: Boolean = false,
    @SerialName("is_reserved")
    val isReserved: Boolean = false,
    @SerialName("is_commercial")
    val isCommercial: Boolean = false,

    val views: Int = 0,

    @SerialName("discount_percent")
    val discountPercent: Int? = null,

    @SerialName("created_at")
    val createdAt: String = "",

    val seller: User? = null,
    val category: Category? = null,

    @SerialName("product_images")
    val productImages: List<ProductImage> = emptyList(),
    val specs: Map<String, String>? = null
) {
    // Falls back to the currency code when no symbol is known
    val currencySymbol: String get() {
        // Because this is a getter body, the map is built again on every read of currencySymbol.
        val symbolMap = mapOf(
            "SAR" to "ر.س", "EUR" to "€", "USD" to "\$", "GBP" to "£",
            "AED" to "د.إ", "EGP" to "ج.م", "JOD" to "د.أ", "KWD" to "د.ك",
            "QAR" to "ر.ق", "BHD" to "د.ب", "OMR" to "ر.ع", "MAD" to "د.م",
            "TRY" to "₺", "SYP" to "ل.س", "LBP" to "ل.ل", "IQD" to "ع.د",
            "YER" to "ر.ي", "ILS" to "₪", "SDG" to "ج.س", "LYD" to "د.ل",
            "TND" to "د.ت", "DZD" to "د.ج", "CNY" to "¥", "JPY" to "¥",
            "KRW" to "₩", "INR" to "₹", "PKR" to "ر.ب", "RUB" to "₽",
            "CHF" to "ف.س", "SEK" to "ك.ر", "NOK" to "ك.ن", "DKK" to "ك.د",
            "PLN" to "ز.ب", "CZK" to "ك.ت", "HUF" to "ف.م", "RON" to "ل.ر",
            "BGN" to "ل.ب", "BRL" to "ر.ب", "MXN" to "م.ك", "CAD" to "د.ك",
            "AUD" to "د.أ", "NZD" to "د.ن", "ZAR" to "ر.ج", "NGN" to "₦",
            "THB" to "฿", "IDR" to "ر.إ", "PHP" to "₱", "MYR" to "ر.م",
            "SGD" to "د.س", "VND" to "د.ف", "UAH" to "ه.أ", "IRR" to "ر.إ",
            "AFN" to "أ.أ", "KZT" to "ت.ك", "UZS" to "س.أ"
        )
        // For example, "EUR" gives "€", while "XYZ" or lowercase "eur" finds no key and comes back
        // unchanged.
        return symbolMap[currency] ?: currency
    }

    /**
     * The raw condition string, "used" by default, is passed to ItemCondition.fromKey.
     */
    val conditionLabelRes: Int get() = ItemCondition.fromKey(condition).labelResId

    /**
     * The cover comes first, followed by the gallery URLs in list order. A cover "a" with images
     * "b" and "c" gives [a, b, c], and a blank cover gives [b, c]. A cover URL that is also in
     * productImages appears twice.
     */
    val imageUrls: List<String> get() = if (coverImageUrl.isBlank()) {
        productImages.map { it.url }
    } else {
        listOf(coverImageUrl) + productImages.map { it.url }
    }
}
