/*
 * Small building blocks for the profile screen's lazy list: a header that turns plain values into
 * the State objects ProfileCard expects, a section title, loading and empty placeholders, a row of
 * product cards, and a bottom spacer. Only the header carries state, and the rest are stateless
 * layouts.
 */
package com.sellavel.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellavel.app.R
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.User
import com.sellavel.app.data.remote.SellerStatsRepository
import com.sellavel.app.ui.components.ProductCard

/** The profile card: [ProfileCard] over the screen's current values. */
@Composable
internal fun LazyItemScope.ProfileHeader(
    user: User?,
    products: List<Product>,
    stats: SellerStatsRepository.Stats?,
    isLoading: Boolean,
    onMessage: (String) -> Unit,
    surface: Color,
    primary: Color,
    gold: Color,
    textSecondary: Color,
) {
    // ProfileCard takes stats as a MutableState, so one remembered state is created and
    // overwritten with the latest stats on every recomposition.
    val statsState = remember { mutableStateOf(stats) }
    statsState.value = stats
    // rememberUpdatedState wraps products, user and isLoading so the card, including its message
    // button's onClick, always reads the values from the latest call.
    ProfileCard(
        surfaceColor = surface,
        primaryColor = primary,
        onSurfaceVariant = textSecondary,
        productsState = rememberUpdatedState(products),
        onMessage = onMessage,
        userState = rememberUpdatedState(user),
        secondaryColor = gold,
        statsState = statsState,
        isLoadingState = rememberUpdatedState(isLoading),
    )
}

@Composable
internal fun ProfileSectionHeader() {
    Text(
        stringResource(R.string.profile_listings_header),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
internal fun LoadingState(color: Color) {
    // A full-width box with 32dp padding centers the spinner. The empty state below uses the same
    // frame.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = color)
    }
}

@Composable
internal fun EmptyProductsState(color: Color) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.profile_listings_empty), color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One or two product cards side by side; a lone card keeps half the width. */
@Composable
internal fun ProductRow(products: List<Product>, onProductClick: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card takes an equal weight, so two cards split the width minus the 12dp gap.
        products.forEach { product ->
            ProductCard(product, onClick = { onProductClick(product.id) }, modifier = Modifier.weight(1f))
        }
        // With one card, the spacer takes the second weight share. An empty list leaves only the
        // padded row.
        if (products.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun ProfileFooter() {
    // The spacer adds 24dp of space after the listings.
    Spacer(Modifier.height(24.dp))
}
