/*
 * Draws a price hint for a discounted product in one of two layouts. It shows nothing unless the
 * product has a discount of at least one percent. It rebuilds the pre-discount price from the
 * current price and that percentage. It formats each amount with formatPrice followed by the
 * product's currency symbol. Inline puts an optional struck-through old price next to a saving
 * pill in one row. Callout stacks an optional old-price row, the current price and a saving
 * sentence inside a tinted, bordered box.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellavel.app.R
import com.sellavel.app.data.model.Product
import com.sellavel.app.ui.screens.search.formatPrice

/**
 * Inline price-hint strip.
 *
 *  - Shows the original price, reconstructed from the current price and the
 *    discount percentage, struck-through when it is above the current price.
 *  - Always shows the saving percentage, as a tinted "You save X%" pill in
 *    [Layout.Inline] or as a saving sentence in [Layout.Callout].
 *
 * Two [Layout] modes select how price + saving are arranged:
 *  - [Layout.Inline] (default) — single horizontal row.
 *  - [Layout.Callout] — stacked vertically, large emphasised price + saving
 *    sentence.
 *
 * Renders nothing when discountPercent is null or < 1.
 */
@Composable
fun PriceHintBadge(
    product: Product,
    modifier: Modifier = Modifier,
    layout: Layout = Layout.Inline,
) {
    // The elvis return makes the composable emit nothing when the product carries no discount
    // percentage.
    val discount = product.discountPercent ?: return
    // Zero and negative percentages also render nothing, so both layouts below can assume a
    // discount of at least one.
    if (discount < 1) return

    // Worked example: a price of 80 with a 20 percent discount gives was = 80 / (1 - 0.2) = 100. A
    // price of zero or below keeps was equal to now, so the was > now checks further down hide the
    // old price.
    val now = product.price
    // Pre-discount price derived from the current price and the percentage.
    val was = if (now <= 0.0) now else now / (1.0 - discount / 100.0)

    // The theme colours are read once here so that both layout branches share the same palette:
    // error-container tones for the saving and primary for the current price.
    val errorContainer = MaterialTheme.colorScheme.errorContainer
    val onErrorContainer = MaterialTheme.colorScheme.onErrorContainer
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceDim = MaterialTheme.colorScheme.onSurfaceVariant

    when (layout) {
        // Inline keeps the optional old price and the saving pill in one row, spaced 8dp apart and
        // centred vertically.
        Layout.Inline -> Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The struck-through price is drawn only when the rebuilt price is really higher,
            // which rules out the non-positive-price case.
            if (was > now) {
                Text(
                    text = "${formatPrice(was)} ${product.currencySymbol}",
                    color = onSurfaceDim,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 15.sp,
                        textDecoration = TextDecoration.LineThrough,
                    ),
                )
            }
            // The pill's border is the same container colour at 0.8 alpha, giving only a faint
            // edge around the filled shape.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = errorContainer,
                border = BorderStroke(1.dp, errorContainer.copy(alpha = 0.8f)),
            ) {
                // The discount is passed as the format argument of the price_hint_save string
                // resource.
                Text(
                    text = stringResource(R.string.price_hint_save, discount),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = onErrorContainer,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
            }
        }

        // Modifier order matters here: the background and the border use the same 14dp rounded
        // shape so that the outline traces the tint, and the padding comes last so the content
        // sits inside both.
        Layout.Callout -> Column(
            modifier = modifier
                .background(
                    color = errorContainer.copy(alpha = 0.18f),
                    shape = RoundedCornerShape(14.dp),
                )
                .border(
                    width = 1.dp,
                    color = errorContainer.copy(alpha = 0.6f),
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The labelled old-price row appears only when was exceeds now, so a non-positive
            // price leaves just the current price and the saving sentence.
            if (was > now) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = stringResource(R.string.price_hint_was),
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    )
                    Text(
                        text = "${formatPrice(was)} ${product.currencySymbol}",
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = TextDecoration.LineThrough,
                        ),
                    )
                }
            }
            // The current-price row is always shown in Callout, and the amount is emphasised at
            // 18sp in the primary colour.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = stringResource(R.string.price_hint_now),
                    color = onSurfaceDim,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                )
                Text(
                    text = "${formatPrice(now)} ${product.currencySymbol}",
                    color = primary,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
            }
            // The saving sentence fills the discount into price_hint_save_explainer, and it is
            // drawn whether or not the old price is shown.
            Text(
                text = stringResource(R.string.price_hint_save_explainer, discount),
                color = onErrorContainer,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
