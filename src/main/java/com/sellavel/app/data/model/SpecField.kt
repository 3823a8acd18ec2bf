package com.sellavel.app.data.model

import androidx.compose.ui.text.input.KeyboardType

/**
 * Definice jednoho spec pole pro konkrétní kategorii listingu.
 *
 * @param key Klíč hodnoty ve specifikacích listingu (např. "brand", "year").
 * @param labelResId Lokalizovaný popisek pole.
 * @param type Vstupní typ ([SpecType]).
 * @param required Zda je pole povinné.
 * @param keyboardType Typ klávesnice pro vstup.
 * @param hintResId Volitelná nápověda k poli.
 */
data class SpecField(
    val key: String,
    val labelResId: Int,
    val type: SpecType,
    val required: Boolean = false,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val hintResId: Int? = null
)
