package com.sellavel.app.ui.components

import androidx.compose.ui.graphics.Color
import com.sellavel.app.ui.theme.emeraldGreen
import com.sellavel.app.ui.theme.goldAccent
import com.sellavel.app.ui.theme.whatsAppGreen

/**
 * Per-category tint pairs. Each entry is a `(light, dark)` pair the caller
 * picks from via `darkMode`.
 *
 * The map lives in an `object`, so it's allocated once during class init and
 * reused.
 */
object CategoryTints {
    /** A category's tint for the light theme and for the dark theme. */
    private data class TintPair(val light: Color, val dark: Color)

    private val tints = mapOf(
        "auto_boot" to TintPair(emeraldGreen, Color(0xFF81C784)),
        "elektronik" to TintPair(Color(0xFF455A64), Color(0xFFB0BEC5)),
        "haus_garten" to TintPair(Color(0xFF6D4C41), Color(0xFFA1887F)),
        "jobs" to TintPair(Color(0xFF1565C0), Color(0xFF64B5F6)),
        "dienstleistungen" to TintPair(Color(0xFFE65100), Color(0xFFFFAB91)),
        "familie_kind" to TintPair(Color(0xFFEC407A), Color(0xFFF48FB1)),
        "haustiere" to TintPair(Color(0xFF8D6E63), Color(0xFFBCAAA4)),
        "mode_beauty" to TintPair(whatsAppGreen, Color(0xFF66BB6A)),
        "unterricht" to TintPair(Color(0xFF00838F), Color(0xFF4DD0E1)),
        "freizeit" to TintPair(Color(0xFF2E7D32), Color(0xFF66BB6A)),
        "immobilien" to TintPair(goldAccent, Color(0xFFFFD54F)),
        "musik_filme" to TintPair(Color(0xFF4527A0), Color(0xFF9575CD)),
        "verschenken" to TintPair(Color(0xFF7B1FA2), Color(0xFFBA68C8)),
        "nachbarschaftshilfe" to TintPair(Color(0xFF00796B), Color(0xFF4DB6AC)),
        "tickets" to TintPair(Color(0xFFC2185B), Color(0xFFF06292)),
    )

    /**
     * Same colours as "auto_boot", so unknown categories look identical to it.
     */
    private val defaultPair = TintPair(emeraldGreen, Color(0xFF81C784))

    /**
     * Returns the light or dark tint for [id]. When [id] is unknown the
     * helper falls back to the tint of [parentId] (for subcategories), and
     * finally to the emerald default.
     */
    fun tintFor(id: String, parentId: String?, darkMode: Boolean): Color {
        /**
         * An entry for the id itself wins over the parent's entry. A null parentId goes straight
         * to the default, and so does an id that is neither a known key nor has a known parent.
         */
        val pair = tints[id] ?: parentId?.let { tints[it] } ?: defaultPair
        return if (darkMode) pair.dark else pair.light
    }
}
