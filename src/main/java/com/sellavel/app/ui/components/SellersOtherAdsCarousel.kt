/*
 * Shows a titled horizontal lazy row of ProductCards, each 160dp wide, and hands the tapped
 * product's id to onProductClick. An empty list returns before any layout, so the section takes no
 * space at all.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.data.model.Product

/** The seller's other listings as a horizontal row of cards; nothing at all when there are none. */
@Composable
fun SellersOtherAdsCarousel(products: List<Product>, emeraldMain: Color, onProductClick: (String) -> Unit) {
    if (products.isEmpty()) return
    Column(Modifier.padding(vertical = 12.dp)) {
        Text(
            text = stringResource(R.string.seller_other_ads_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = emeraldMain,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The 16dp content padding matches the title's horizontal padding, so the first card lines
        // up under the title text while cards still scroll out to the screen edges.
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys by product id so items keep their place when the list changes; LazyRow requires
            // unique keys, so two products with the same id would make it throw.
            items(products, key = { it.id }) { product ->
                ProductCard(product, onClick = { onProductClick(product.id) }, modifier = Modifier.width(160.dp))
            }
        }
    }
}
