package com.sellavel.app.data.model

import androidx.compose.ui.text.input.KeyboardType

/**
 * One spec field of a listing category.
 *
 * @param key Key of the value in the listing's specs (e.g. "brand", "year").
 * @param labelResId Localized label of the field.
 * @param type Input type ([SpecType]).
 * @param required Whether the field is required.
 * @param keyboardType Keyboard type for the input.
 * @param hintResId Optional hint for the field.
 */
data class SpecField(
    val key: String,
    val labelResId: Int,
    val type: SpecType,
    val required: Boolean = false,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val hintResId: Int? = null
)
