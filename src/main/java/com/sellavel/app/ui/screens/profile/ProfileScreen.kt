/*
 * Renders a seller's profile. A view model built from the app container's user and product
 * repositories loads the user and their products, and their flows are collected as Compose state.
 * Seller stats are fetched separately into local state. Both loads run in one effect keyed on
 * userId, so they start again when the shown profile changes. The list shows a header with the
 * user, products and stats, then a section header, then a loading state, an empty state, or
 * products in rows of two followed by a footer.
 */
package com.sellavel.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sellavel.app.R
import com.sellavel.app.data.remote.SellerStatsRepository
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.ProfileViewModel

@Composable
fun ProfileScreen(
    userId: String,
    onProductClick: (String) -> Unit,
    onBack: () -> Unit
    , onMessage: (String) -> Unit
) {
    val container = LocalAppContainer.current
    // The factory runs only when no ProfileViewModel exists yet for the current ViewModel store
    // owner, so later recompositions reuse the same instance and its loaded data.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory {
        initializer { ProfileViewModel(container.userRepository, container.productRepository) }
    })
    val user     by vm.user.collectAsState()
    val products by vm.products.collectAsState()
    val isLoading by vm.isLoading.collectAsState()

    // Kept in remembered composition state rather than in the view model, so it survives
    // recomposition but not leaving the composition.
    var stats by remember { mutableStateOf<SellerStatsRepository.Stats?>(null) }

    // A new userId cancels the running block and starts it again, and stats are fetched only after
    // vm.load returns.
    LaunchedEffect(userId) {
        vm.load(userId)
        // A failed stats fetch is swallowed so the profile still loads; the stats then show as
        // none, never as the previous profile's.
        stats = runCatching { container.sellerStatsRepository.getStats(userId) }.getOrNull()
    }

    val primary         = MaterialTheme.colorScheme.primary
    val gold            = MaterialTheme.colorScheme.secondary
    val dark            = MaterialTheme.colorScheme.background
    val surface         = MaterialTheme.colorScheme.surface
    val textSecondary   = MaterialTheme.colorScheme.onSurfaceVariant

    Column(modifier = Modifier.fillMaxSize().background(dark)) {
        SellaVelTopBar(title = stringResource(R.string.profile_title), onBack = onBack)

        LazyColumn(modifier = Modifier.fillMaxSize()) {

            // ── Profile header ────────────────────────────────────────────────
            item {
                ProfileHeader(
                    user = user, products = products, stats = stats, isLoading = isLoading,
                    onMessage = onMessage,
                    surface = surface, primary = primary, gold = gold, textSecondary = textSecondary
                )
            }

            // ── Section header ────────────────────────────────────────────────
            item {
                ProfileSectionHeader()
            }

            // ── Loading / empty / products ────────────────────────────────────
            when {
                // The loading state replaces the list only while nothing is loaded yet; if
                // products already exist during a reload, they stay visible.
                isLoading && products.isEmpty() ->
                    item { LoadingState(primary) }

                // Reached when the list is empty and not loading, so an empty result shows the
                // empty state instead of a blank list.
                products.isEmpty() ->
                    item { EmptyProductsState(textSecondary) }

                else -> {
                    // Five products, for example, become rows of 2, 2 and 1, and the last row
                    // holds a single item.
                    val rows = products.chunked(2)
                    items(rows) { row ->
                        ProductRow(row, onProductClick)
                    }
                    // The footer shows only below a non-empty product list.
                    item { ProfileFooter() }
                }
            }
        }
    }
}

@Composable
internal fun StatColumn(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
