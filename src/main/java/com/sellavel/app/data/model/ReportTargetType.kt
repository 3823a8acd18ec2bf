/*
 * Pairs each report target kind with a string key, resolving any unknown key to USER.
 */
package com.sellavel.app.data.model

enum class ReportTargetType(val key: String) {
    USER("user"),
    LISTING("listing");

    companion object {
        fun fromKey(key: String): ReportTargetType = entries.firstOrNull { it.key == key } ?: USER
    }
}
