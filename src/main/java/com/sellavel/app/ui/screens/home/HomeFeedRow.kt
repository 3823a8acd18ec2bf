/*
 * A home feed row is either two products side by side, where the right one may be null, or a
 * native ad slot.
 */
package com.sellavel.app.ui.screens.home

import com.sellavel.app.data.model.Product

internal sealed interface HomeFeedRow {
    data class Pair(val left: Product, val right: Product?) : HomeFeedRow
    data object NativeAd : HomeFeedRow
}
