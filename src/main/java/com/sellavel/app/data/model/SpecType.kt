package com.sellavel.app.data.model

/**
 * Input type of a [SpecField]: a text or a number line.
 */
enum class SpecType {
    /**
     * In the catalog, every NUMBER field also sets a numeric keyboard.
     */
    TEXT,
    NUMBER
}
