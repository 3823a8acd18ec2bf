package com.sellavel.app.data.model

/**
 * Vstupní typ pro [SpecField]: textový nebo číselný řádek.
 */
enum class SpecType {
    /**
     * In the catalog, every NUMBER field also sets a numeric keyboard.
     */
    TEXT,
    NUMBER
}
