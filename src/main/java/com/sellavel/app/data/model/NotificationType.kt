/*
 * Notification kinds, each identified by a lowercase string key.
 */
package com.sellavel.app.data.model

enum class NotificationType(val key: String) {
    PRICE_DROP("price_drop"),
    MESSAGE("message"),
    AD_PERFORMANCE("ad_performance");

    companion object {
        /**
         * Null or unrecognized keys default to MESSAGE.
         */
        fun fromKey(key: String?): NotificationType =
            values().firstOrNull { it.key == key } ?: MESSAGE
    }
}
