package com.sellavel.app.ui.components

/**
 * Numeric bounds are kept as raw text; only condition uses null instead of an empty-string
 * default.
 */
data class FilterValues(
    val minPrice: String = "",
    val maxPrice: String = "",
    val condition: String? = null,
    val subcategoryId: String = "",
    val minYear: String = "",
    val maxYear: String = "",
    val maxMileage: String = "",
    val minRooms: String = "",
    val maxArea: String = "",
    // Per-subcategory spec values, keyed by field key. Empty when no fields selected.
    val dynamicSpecs: Map<String, String> = emptyMap(),
)
