/*
 * Shows the signed-in user's saved listings as a two-column list, and opens a listing by its id
 * when its card is tapped. The view model loads the favorites and exposes them together with a
 * loading flag. From these two values the screen picks one of three states: a spinner, an empty
 * message, or the grid of cards.
 */
package com.sellavel.app.ui.screens.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.ProductCard
import com.sellavel.app.ui.viewmodel.FavoritesViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** The signed-in user's saved listings, two to a row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(onOpenProduct: (String) -> Unit) {
    val container = LocalAppContainer.current
    val vm = sellaVelViewModel { FavoritesViewModel(container.productRepository, container.authRepository) }
    val favorites by vm.favorites.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    // Reloaded on each return, so a listing unsaved on its detail page leaves the list.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.favorites_title)) })
        when {
            // The spinner shows only while nothing is loaded yet. A reload that starts with
            // listings already present keeps the list on screen instead of blanking it.
            favorites.isEmpty() && isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // This branch is reached only once loading has stopped with nothing to show.
            favorites.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.empty_favorites_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.empty_favorites_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // chunked(2) turns the flat list into rows of at most two. For example, five
                // favorites give rows of 2, 2 and 1.
                items(favorites.chunked(2)) { row ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { p -> ProductCard(p, onClick = { onOpenProduct(p.id) }, modifier = Modifier.weight(1f)) }
                        // A lone last card is paired with a spacer of equal weight. This keeps the
                        // card at half the row's width instead of stretching it across the whole
                        // row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
