/*
 * Draws the top block of a product detail screen as one lazy list item. It shows a badge when the
 * product is negotiable, the price with its currency symbol, a price hint badge and the translated
 * title, then a row with the city, how long ago the listing was created and its view count.
 * ProductDetailHeaderItem keeps the product together with colors and strings the caller has
 * already resolved. Its Content extension can only run inside a lazy list item block. It holds no
 * state of its own and only reads the product.
 */
package com.sellavel.app.ui.screens.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellavel.app.data.model.Product
import com.sellavel.app.ui.components.Layout
import com.sellavel.app.ui.components.PriceHintBadge
import com.sellavel.app.ui.components.rememberTranslatedText
import com.sellavel.app.ui.screens.search.formatPrice
import com.sellavel.app.util.TimeUtils

/**
 * The caller passes in the colors and both strings, so theming and wording are decided outside
 * this class. viewsSuffix is glued straight onto the number, so any space has to be part of the
 * suffix itself.
 */
internal class ProductDetailHeaderItem(
    private val product: Product,
    private val emeraldDark: Color,
    private val negotiableGray: Color,
    private val negotiableText: String,
    private val viewsSuffix: String,
) {
    /**
     * Content is declared on LazyItemScope, so it can only be called from an item block of a lazy
     * list, even though the body shown here uses none of that scope's members.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Negotiable badge ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the product is not negotiable the Row has no children and takes no height,
                // but the 16dp spacer below still pushes the price down.
                if (product.negotiable) {
                    // This spacer adds to the column's 16dp start padding, so the badge begins
                    // 26dp from the edge.
                    Spacer(modifier = Modifier.width(10.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = negotiableGray
                    ) {
                        ProductDetailNegotiableContent(negotiableText)
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // --- Price section ---
            Text(
                text = "${formatPrice(product.price)} ${product.currencySymbol}",
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = emeraldDark,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            )
            // The whole product and Layout.Callout are handed to PriceHintBadge, which alone
            // decides what the hint shows.
            PriceHintBadge(product, Modifier.padding(top = 8.dp), Layout.Callout)

            // Title
            Text(
                text = rememberTranslatedText("title", product.title),
                modifier = Modifier.padding(top = 6.dp),
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // --- Location and meta info row ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // rememberTranslatedText gets a key, here "city" and earlier "title", together
                // with the raw product text.
                MetaItem(rememberTranslatedText("city", product.locationCity), Icons.Outlined.LocationOn)
                Spacer(modifier = Modifier.width(20.dp))
                // The context is read inside the composable body because CompositionLocal values
                // can only be read during composition, and getRelativeTime needs that context.
                val context = LocalContext.current
                // The relative time is not remembered, so it is recomputed on every recomposition
                // and changes only when this header recomposes.
                MetaItem(TimeUtils.getRelativeTime(context, product.createdAt), Icons.Outlined.Schedule)
                Spacer(modifier = Modifier.width(20.dp))
                // For example, 120 views with the suffix " views" gives "120 views".
                MetaItem("${product.views}$viewsSuffix", Icons.Outlined.Visibility)
            }
        }
    }

}
