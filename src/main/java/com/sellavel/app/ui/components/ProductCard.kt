/*
 * Renders one listing as a clickable card: the first image URL goes to Coil's AsyncImage in a
 * cropped 4:3 box, above a padded column with the title, the price and, when present, the city.
 * Taps go to the caller's onClick, and the caller's modifier sizes the card, as the carousel does
 * with a fixed 160dp width.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.sellavel.app.data.model.Product
import com.sellavel.app.ui.screens.search.formatPrice

/**
 * The listing card the lists and carousels share: the first image, the title, the price with its
 * currency symbol and the city.
 */
@Composable
fun ProductCard(product: Product, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp)) {
        // With no images, firstOrNull gives null and only the surfaceVariant background shows; the
        // 4:3 ratio keeps the image height tied to the width, e.g. 160dp wide gives 120dp tall.
        AsyncImage(
            model = product.imageUrls.firstOrNull(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Column(Modifier.padding(10.dp)) {
            // One line with an ellipsis, so a long title cannot make one card taller than its
            // neighbours.
            Text(product.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The number comes from formatPrice and the symbol follows it after a space.
            Text(
                text = "${formatPrice(product.price)} ${product.currencySymbol}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            // An empty or all-space city skips the line, so that card is one line shorter.
            if (product.locationCity.isNotBlank()) {
                Text(
                    product.locationCity,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
