/*
 * Renders the seller section of a product screen as one lazy list item. If the product has a
 * seller, it draws a spacer, a bold heading with the supplied label, and a bordered, elevated card
 * whose inner layout is handed to SellerCardContent. All colors come from the constructor, and
 * callers invoke the instance like a composable with a LazyItemScope, which the body ignores.
 */
package com.sellavel.app.ui.screens.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellavel.app.data.model.Product

/** Seller profile card; the entire card is clickable and passes the seller's id to onSellerClick */
class SellerCardItem(
    private val product: Product,
    private val sellerLabel: String,
    private val onSellerClick: (String) -> Unit,
    private val surfaceColor: Color,
    private val dividerColor: Color,
    private val emeraldMedium: Color,
    private val lightGray: Color,
    private val textGray: Color,
    private val emeraldMain: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When product.seller is null, nothing is emitted at all (no spacer, heading or card), so
        // the item takes no space in the list.
        product.seller?.let { seller ->
            Spacer(modifier = Modifier.height(40.dp))
            Text(
                text = sellerLabel,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                textAlign = TextAlign.Start,
                style = TextStyle(color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
            // Padding comes before clickable, so the 16dp outer margin is outside the touch area
            // and only taps on the card itself reach onSellerClick.
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp).clickable { onSellerClick(seller.id) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, dividerColor),
            ) {
                // The arguments are positional and four of them are Colors, so swapping any two
                // still compiles but shows the wrong colors.
                SellerCardContent(emeraldMedium, lightGray, seller, textGray, emeraldMain)
            }
        }
    }
}
