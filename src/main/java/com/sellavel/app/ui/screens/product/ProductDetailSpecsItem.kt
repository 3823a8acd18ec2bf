/*
 * Renders a product's specification section inside a lazy list item: a header row with an info
 * icon and title, then a two-column grid of spec cards. Content resolves the product's specs
 * through SpecCatalog from its parent category id, category id and raw specs. It then builds an
 * ordered card list, with the negotiable card first when flagged, and lays it out two cards per
 * row. The class only reads its constructor values and holds no state of its own.
 */
package com.sellavel.app.ui.screens.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.SpecCatalog
import com.sellavel.app.ui.components.rememberTranslatedText

internal class ProductDetailSpecsItem(
    val product: Product,
    val negotiableText: String,
    val emeraldMain: Color,
    val specBasic: String,
    val emeraldDark: Color,
) {

    /**
     * As an extension on LazyItemScope, Content can only be called from within a lazy list item's
     * content.
     */
    @Composable
    fun LazyItemScope.Content() {
        // When product.category is null, the safe call passes a null parent id to the resolver.
        val resolvedSpecs = SpecCatalog.resolvedSpecsFor(
            product.category?.parentId, product.categoryId, product.specs
        )
        // The list is rebuilt on every recomposition, and its order sets grid placement: the
        // negotiable card first, then the resolved specs in the order they are returned.
        val cards = buildList {
            // Negotiable flag surfaces as a specs-grid card so it matches the other card styling.
            if (product.negotiable) add(SpecCardItem("negotiable", "", negotiableText))
            // Catalog-defined specs: field label + translated value.
            resolvedSpecs.forEach { (field, value) ->
                val translatedValue = rememberTranslatedText("spec_${field.key}", value)
                // The field key is kept alongside the label so specIconFor can pick the card's
                // icon later.
                add(SpecCardItem(field.key, stringResource(field.labelResId), translatedValue))
            }
        }

        // Section header: icon + title above the cards grid below.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative; the title text beside it carries the meaning, hence no
            // content description.
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = emeraldMain
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = specBasic,
                style = TextStyle(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = emeraldDark
                )
            )
        }
        // With no cards, only the header row is shown.
        if (cards.isNotEmpty()) {
            // For example, five cards chunk into [a,b], [c,d], [e], so the last row holds a single
            // card.
            val rows = cards.chunked(2)
            Column(
                modifier = Modifier.padding(horizontal = 16.dp)
            ) {
                rows.forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Equal weights split the row width evenly between the two cards, minus
                        // the 12dp gap.
                        SpecCard(Modifier.weight(1f), pair[0].label, pair[0].value, specIconFor(pair[0].key))
                        if (pair.size > 1) {
                            SpecCard(Modifier.weight(1f), pair[1].label, pair[1].value, specIconFor(pair[1].key))
                        } else {
                            // A spacer with the same weight keeps a lone card at half width
                            // instead of stretching it across the row.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    // This gap follows every row, including the last, so 12dp also sits below the
                    // grid.
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
