/*
 * Shows the seller's other ads as a carousel in a lazy list item; the scope argument is unused.
 */
package com.sellavel.app.ui.screens.product

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.sellavel.app.data.model.Product
import com.sellavel.app.ui.components.SellersOtherAdsCarousel

class SellerOtherAdsItem(
    private val emeraldMain: Color,
    private val onProductClick: (String) -> Unit,
    private val sellerOtherAds: MutableState<List<Product>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading sellerOtherAds.value during composition redraws the carousel whenever the shared
        // list is replaced.
        SellersOtherAdsCarousel(products = sellerOtherAds.value, emeraldMain = emeraldMain, onProductClick = onProductClick)
    }
}
