/*
 * Builds the search page from SearchViewModel flows: query, category, city entry, radius, filters,
 * results, loading state and categories are collected, and each change goes back through the view
 * model's setters or its mutable query, city and radius values. A LaunchedEffect guarded by a
 * saved flag starts the first search. Explicit searches then run from the search icon and the
 * keyboard's search action, while the chips and the filter sheet pass their changes to the view
 * model. Sort order is local state applied to the results just before they are laid out two per
 * row, and saving turns the current criteria into JSON for the search alerts repository.
 */
package com.sellavel.app.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import com.sellavel.app.R
import com.sellavel.app.data.model.CategoryNames
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.CityAutocompleteField
import com.sellavel.app.ui.components.FilterSheet
import com.sellavel.app.ui.components.FilterValues
import com.sellavel.app.ui.components.ProductCard
import com.sellavel.app.ui.components.SaveSearchDialog
import com.sellavel.app.ui.viewmodel.SearchViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/**
 * Sort options for the local reordering; label is the string resource id shown on each chip, and
 * the entry order is the chip order.
 */
private enum class Sort(val label: Int) { RECENT(R.string.sort_recent), PRICE_LOW(R.string.sort_price_low), PRICE_HIGH(R.string.sort_price_high) }

/**
 * Radius values in kilometres, offered as chips once a city is chosen; tapping the selected one
 * sends 0 instead.
 */
private val radiusChoices = listOf(10, 25, 50, 100)

/**
 * Search: text, the category ([preselectedCategoryId] when given), city and radius, the filter sheet,
 * sort, the results and their count, and saving the search as an alert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchResultsScreen(
    preselectedCategoryId: String,
    onProductClick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The view model takes the product and location repositories; the same location repository
    // also feeds the city autocomplete field.
    val vm = sellaVelViewModel { SearchViewModel(container.productRepository, container.locationRepository) }
    val query by vm.query.collectAsState()
    val categoryId by vm.categoryId.collectAsState()
    val cityEntry by vm.cityEntry.collectAsState()
    val radiusKm by vm.radiusKm.collectAsState()
    val filters by vm.filters.collectAsState()
    val results by vm.results.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val categories by vm.categories.collectAsState()

    // The first search runs once per entry; coming back from a product keeps what the user set.
    var started by rememberSaveable { mutableStateOf(false) }
    // With a preselected category, setCategory is called in place of search(); a blank id falls
    // back to a plain search.
    LaunchedEffect(Unit) {
        if (started) return@LaunchedEffect
        started = true
        if (preselectedCategoryId.isNotBlank()) vm.setCategory(preselectedCategoryId) else vm.search()
    }
    // The sheet and dialog flags use plain remember, so they close after a configuration change,
    // whereas sort uses rememberSaveable and is kept.
    var showFilters by remember { mutableStateOf(false) }
    var showSave by remember { mutableStateOf(false) }
    var sort by rememberSaveable { mutableStateOf(Sort.RECENT) }
    val scope = rememberCoroutineScope()
    // Read on each composition; a null id hides both the save icon and the save dialog.
    val userId = container.authRepository.currentUserId

    // Sorting happens here, not in the view model. RECENT keeps the order the results arrive in,
    // and the price sorts are stable, so equal prices keep that order too; e.g. prices 30, 10, 30
    // become 10, 30, 30 under PRICE_LOW.
    val sorted = when (sort) {
        Sort.RECENT -> results
        Sort.PRICE_LOW -> results.sortedBy { it.price }
        Sort.PRICE_HIGH -> results.sortedByDescending { it.price }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.search_browse_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
                }
            },
            actions = {
                IconButton(onClick = { showFilters = true }) {
                    Icon(Icons.Outlined.Tune, contentDescription = stringResource(R.string.filter_cd))
                }
                if (userId != null) IconButton(onClick = { showSave = true }) {
                    Icon(Icons.Outlined.BookmarkAdd, contentDescription = stringResource(R.string.save_search_action_cd))
                }
            },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing only updates vm.query; no search runs until the trailing icon or the
                    // keyboard's search action calls vm.search().
                    OutlinedTextField(
                        value = query,
                        onValueChange = { vm.query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.search_placeholder)) },
                        singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = { vm.search() }) {
                                Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.search_cd))
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { vm.search() }),
                    )
                    // Shows the chosen city's text, or an empty field when cityEntry is null; a
                    // picked city is passed to setCity.
                    CityAutocompleteField(
                        value = cityEntry?.toString().orEmpty(),
                        onCitySelected = { vm.setCity(it) },
                        locationRepository = container.locationRepository,
                        label = stringResource(R.string.filter_location),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The category chip appears only if categoryId is found in the loaded
                        // categories list; otherwise, for instance before the categories arrive,
                        // the unselected all chip shows even when categoryId is set.
                        val selected = categories.find { it.id == categoryId }
                        if (selected != null) {
                            // Tapping the chip opens the filter sheet; its close icon calls
                            // setCategory with an empty string and is labelled with the same text
                            // as the all chip.
                            InputChip(
                                selected = true,
                                onClick = { showFilters = true },
                                label = { Text(CategoryNames.localizedName(selected)) },
                                trailingIcon = {
                                    IconButton(onClick = { vm.setCategory("") }, modifier = Modifier.size(20.dp)) {
                                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.search_filter_all))
                                    }
                                },
                            )
                        } else {
                            FilterChip(selected = false, onClick = { showFilters = true },
                                label = { Text(stringResource(R.string.search_filter_all)) })
                        }
                        // A radius narrows only around a chosen city.
                        if (cityEntry != null) Text(stringResource(R.string.filter_radius), style = MaterialTheme.typography.labelMedium)
                    }
                    if (cityEntry != null) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chosen city, removed as the category is; its radius chips go with it.
                        item {
                            // This chip's own onClick does nothing; only its close icon acts,
                            // calling setCity(null).
                            InputChip(
                                selected = true,
                                onClick = {},
                                label = { Text(cityEntry.toString()) },
                                trailingIcon = {
                                    IconButton(onClick = { vm.setCity(null) }, modifier = Modifier.size(20.dp)) {
                                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.filter_cond_all))
                                    }
                                },
                            )
                        }
                        // Toggle behaviour: with radiusKm at 25, tapping 25 sends 0 and tapping 50
                        // sends 50; a chip is selected only when radiusKm equals its value.
                        items(radiusChoices) { km ->
                            FilterChip(selected = radiusKm == km, onClick = { vm.setRadius(if (radiusKm == km) 0 else km) },
                                label = { Text(stringResource(R.string.radius_with_km, km)) })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.sort_by), style = MaterialTheme.typography.labelMedium)
                        // One chip per Sort entry; choosing one only changes local state and
                        // reorders the list without a new search.
                        Sort.entries.forEach { s ->
                            FilterChip(selected = sort == s, onClick = { sort = s }, label = { Text(stringResource(s.label)) })
                        }
                    }
                    // The count uses results.size, which equals the size of the sorted list
                    // because sorting only reorders.
                    Text(
                        stringResource(R.string.search_results_count, results.size),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The spinner replaces the list only when nothing has loaded yet; while a new search
            // runs with earlier results present, those results stay visible.
            if (isLoading && results.isEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (results.isEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.empty_search_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.empty_search_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Reset clears the view model's query, city entry, city filter and radius
                    // directly, then calls applyFilters with an empty string and default
                    // FilterValues.
                    TextButton(onClick = {
                        vm.query.value = ""
                        vm.cityEntry.value = null
                        vm.cityFilter.value = null
                        vm.radiusKm.value = 0
                        vm.applyFilters("", FilterValues())
                    }) { Text(stringResource(R.string.empty_state_reset)) }
                }
            }
            // Results are laid out two per row; e.g. 5 results give rows of 2, 2 and 1, and the
            // lone card keeps half the width because a weighted Spacer fills the other half.
            items(sorted.chunked(2)) { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { p -> ProductCard(p, onClick = { onProductClick(p.id) }, modifier = Modifier.weight(1f)) }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    if (showFilters) {
        // The sheet gets the current categories, category id and filters, and its apply action
        // goes straight to vm.applyFilters.
        FilterSheet(categories, categoryId, filters, onApply = vm::applyFilters, onDismiss = { showFilters = false })
    }
    if (showSave && userId != null) {
        // Shown only for a signed-in user, with the current query as the starting label. The
        // create call runs in the composable's coroutine scope, which is cancelled if the screen
        // leaves composition.
        SaveSearchDialog(
            initialLabel = query,
            onSubmit = { label ->
                val blob = buildJsonObject {
                    // The JSON is built when the dialog submits, from the values collected at that
                    // moment; city is the city entry's string form or null, and the other fields
                    // are written as the view model holds them.
                    put("query", query)
                    put("category_id", categoryId)
                    put("city", cityEntry?.toString())
                    put("radius_km", radiusKm)
                    put("min_price", filters.minPrice)
                    put("max_price", filters.maxPrice)
                    put("condition", filters.condition)
                }.toString()
                scope.launch { container.searchAlertsRepository.create(userId, label, blob) }
            },
            onDismiss = { showSave = false },
        )
    }
}
