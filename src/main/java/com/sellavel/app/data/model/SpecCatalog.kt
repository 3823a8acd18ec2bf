package com.sellavel.app.data.model

import androidx.compose.ui.text.input.KeyboardType
import com.sellavel.app.R

/**
 * Schémata spec polí podle kategorie:
 *  - auto_boot: brand, year, mileage_km
 *  - immobilien: rooms, area_m2
 *  - elektronik: brand, model
 *
 * Ostatní kategorie nemají žádné spec pole — `fieldsFor` vrátí prázdný seznam.
 * Kategorie se určí podle hlavní kategorie nebo podle prefixu podkategorie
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
     * Vrátí seznam spec polí pro danou kombinaci main/sub. Prázdný seznam pokud
     * kategorie nemá definované spec pole.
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
     * Vrátí dvojice (pole, hodnota) pro vyplněné hodnoty podle aktuálního schématu.
     * Klíče mimo schéma a prázdné hodnoty se vynechají.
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
