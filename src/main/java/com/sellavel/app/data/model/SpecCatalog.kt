package com.sellavel.app.data.model

import androidx.compose.ui.text.input.KeyboardType
import com.sellavel.app.R

/**
 * Spec field schemas by category:
 *  - auto_boot: brand, year, mileage_km
 *  - immobilien: rooms, area_m2
 *  - elektronik: brand, model
 *
 * Other categories have no spec fields — `fieldsFor` returns an empty list.
 * The category is found by the main category or by the subcategory's prefix
 * (ab_, im_, el_).
 */
object SpecCatalog {

    /**
     * All three car fields are required; year and mileage are numeric.
     */
    private val carSpecs = listOf(
        SpecField(
            key = "brand",
            labelResId = R.string.spec_brand,
            type = SpecType.TEXT,
            required = true,
            hintResId = R.string.spec_brand_hint
        ),
        SpecField(
            key = "year",
            labelResId = R.string.spec_year,
            type = SpecType.NUMBER,
            required = true,
            keyboardType = KeyboardType.Number,
            hintResId = R.string.spec_year_hint
        ),
        SpecField(
            key = "mileage_km",
            labelResId = R.string.spec_mileage,
            type = SpecType.NUMBER,
            required = true,
            keyboardType = KeyboardType.Number,
            hintResId = R.string.spec_mileage_hint
        )
    )

    private val realEstateSpecs = listOf(
        SpecField(
            key = "rooms",
            labelResId = R.string.spec_rooms,
            type = SpecType.NUMBER,
            required = true,
            keyboardType = KeyboardType.Number,
            hintResId = R.string.spec_rooms_hint
        ),
        SpecField(
            key = "area_m2",
            labelResId = R.string.spec_area,
            type = SpecType.NUMBER,
            required = true,
            keyboardType = KeyboardType.Number,
            hintResId = R.string.spec_area_hint
        )
    )

    /**
     * Shares the "brand" key, label and hint with the car schema.
     */
    private val electronicsSpecs = listOf(
        SpecField(
            key = "brand",
            labelResId = R.string.spec_brand,
            type = SpecType.TEXT,
            required = true,
            hintResId = R.string.spec_brand_hint
        ),
        SpecField(
            key = "model",
            labelResId = R.string.spec_model,
            type = SpecType.TEXT,
            required = false,
            hintResId = R.string.spec_model_hint
        )
    )

    /**
     * Returns the spec fields for the given main/sub pair. An empty list if the
     * category defines no spec fields.
     */
    fun fieldsFor(mainCategoryId: String, subCategoryId: String): List<SpecField> {
        // Branches are tried in order and the first match wins, so a sub prefix can outrank the
        // main id: main "immobilien" with sub "ab_x" yields car specs.
        return when {
            mainCategoryId == "auto_boot" || subCategoryId.startsWith("ab_") -> carSpecs
            mainCategoryId == "immobilien" || subCategoryId.startsWith("im_") -> realEstateSpecs
            mainCategoryId == "elektronik" || subCategoryId.startsWith("el_") -> electronicsSpecs
            else -> emptyList()
        }
    }

    /**
     * Returns (field, value) pairs for the filled-in values, by the current schema.
     * Keys outside the schema and blank values are left out.
     */
    fun resolvedSpecsFor(
        mainCategoryId: String?,
        subCategoryId: String?,
        rawSpecs: Map<String, String>?
    ): List<Pair<SpecField, String>> {
        // A null or empty map returns early, before any schema lookup.
        if (rawSpecs.isNullOrEmpty()) return emptyList()
        // Null ids become empty strings, which match no branch, so only the other id can select a
        // schema.
        val schema = fieldsFor(mainCategoryId ?: "", subCategoryId ?: "")
        if (schema.isEmpty()) return emptyList()
        return schema.mapNotNull { field ->
            val v = rawSpecs[field.key]?.trim().orEmpty()
            if (v.isNotEmpty()) field to v else null
        }
    }
}
