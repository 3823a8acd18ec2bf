package com.sellavel.app.ui.screens.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.data.model.Product
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.CategoryTile
import com.sellavel.app.ui.components.ProductCard
import com.sellavel.app.ui.viewmodel.HomeViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** Featured and latest listings two to a row. */
private fun feedRows(products: List<Product>): List<HomeFeedRow> =
    products.chunked(2).map { HomeFeedRow.Pair(it[0], it.getOrNull(1)) }

/**
 * The start of the signed-in area: location line, search entry, main categories, featured and latest
 * listings, and the recently viewed ones.
 */
@Composable
fun HomeScreen(
    onProductClick: (String) -> Unit,
    onCategoryClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onFabClick: () -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val vm = sellaVelViewModel {
        HomeViewModel(container.productRepository, container.locationRepository, container.recentlyViewedRepository,
            container.authRepository)
    }
    val categories by vm.categories.collectAsState()
    val featured by vm.featured.collectAsState()
    val recent by vm.recent.collectAsState()
    val recentlyViewed by vm.recentlyViewed.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val currentLocation by vm.currentLocation.collectAsState()
    val isLocating by vm.isLocating.collectAsState()

    // Each return to Home (e.g. back from a product, or from deleting one) refreshes the feeds and
    // the recently viewed row; the view model loads the feeds itself the first time.
    var returned by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (returned) vm.load()
        returned = true
        vm.resolveCurrentLocation(context)
        vm.loadRecentlyViewed()
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.resolveCurrentLocation(context)
    }

    val featuredTitle = stringResource(R.string.home_featured_title)
    val latestTitle = stringResource(R.string.ad_section_latest)
    // The graph already keeps the content above the bottom bar; the top inset is applied below.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        floatingActionButton = {
            // The route opens the post-ad form with it.
            FloatingActionButton(onClick = onFabClick) { Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.nav_add)) }
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 80.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f).clickable {
                            if (container.locationRepository.hasLocationPermission(context)) vm.resolveCurrentLocation(context)
                            else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (isLocating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Icon(Icons.Outlined.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text(currentLocation, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = onFavoritesClick) {
                        Icon(Icons.Outlined.FavoriteBorder, contentDescription = stringResource(R.string.home_favorites_cd))
                    }
                    IconButton(onClick = onNotificationsClick) {
                        Icon(Icons.Outlined.Notifications, contentDescription = stringResource(R.string.notifications_title))
                    }
                }
            }
            item {
                Surface(
                    onClick = onSearchClick,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Search, contentDescription = null)
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.home_search_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            if (categories.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.home_categories_title)) }
                items(categories.chunked(4)) { row ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { CategoryTile(it, onClick = onCategoryClick, modifier = Modifier.weight(1f)) }
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            if (recentlyViewed.isNotEmpty()) {
                item {
                    SectionHeader(stringResource(R.string.recently_viewed_title)) {
                        IconButton(onClick = { vm.clearRecentlyViewed() }) {
                            Icon(Icons.Outlined.DeleteSweep, contentDescription = stringResource(R.string.detail_action_delete_cd))
                        }
                    }
                }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(recentlyViewed, key = { it.id }) { p ->
                            ProductCard(p, onClick = { onProductClick(p.id) }, modifier = Modifier.width(150.dp))
                        }
                    }
                }
            }
            feed(featuredTitle, featured, onProductClick)
            feed(latestTitle, recent, onProductClick)
            if (featured.isEmpty() && recent.isEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    if (isLoading) CircularProgressIndicator()
                    else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.empty_home_title), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.empty_home_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

private fun LazyListScope.feed(title: String, products: List<Product>, onProductClick: (String) -> Unit) {
    if (products.isEmpty()) return
    item { SectionHeader(title) }
    items(feedRows(products)) { row ->
        when (row) {
            is HomeFeedRow.Pair -> Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ProductCard(row.left, onClick = { onProductClick(row.left.id) }, modifier = Modifier.weight(1f))
                val right = row.right
                if (right != null) ProductCard(right, onClick = { onProductClick(right.id) }, modifier = Modifier.weight(1f))
                else Spacer(Modifier.weight(1f))
            }
            // No native ad unit is built into this app; its rows take no space.
            HomeFeedRow.NativeAd -> Unit
        }
    }
}

@Composable
private fun SectionHeader(title: String, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        action()
    }
}
