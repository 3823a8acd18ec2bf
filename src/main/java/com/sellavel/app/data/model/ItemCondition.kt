/*
 * Condition enum pairing each stored key with a string resource used as its display label.
 */
package com.sellavel.app.data.model

import androidx.annotation.StringRes
import com.sellavel.app.R

enum class ItemCondition(val key: String, @StringRes val labelResId: Int) {
    NEW("new", R.string.condition_new),
    LIKE_NEW("like_new", R.string.condition_like_new),
    USED("used", R.string.condition_used);

    companion object {
        /**
         * Unknown or null keys fall back to USED rather than failing.
         */
        fun fromKey(key: String?): ItemCondition =
            values().firstOrNull { it.key == key } ?: USED
    }
}
