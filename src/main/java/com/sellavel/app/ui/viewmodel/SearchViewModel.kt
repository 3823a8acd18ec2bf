/*
 * Keeps the search screen's query, category, location and filter choices and turns them into a
 * product list. Each setter stores its value and calls search. Search cancels the previous search
 * job, asks the repository for matches on text, category and location, then narrows them in memory
 * by price, condition, year, mileage, rooms, area and category specs. Categories load once at
 * construction.
 */
package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.SpecCatalog
import com.sellavel.app.data.model.SpecType
import com.sellavel.app.data.remote.CityEntry
import com.sellavel.app.data.remote.LocationRepository
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.ui.components.FilterValues
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val productRepo: ProductRepository,
    private val locationRepo: LocationRepository
) : ViewModel() {

    // ── Filter state ──────────────────────────────────────
    var query        = MutableStateFlow("")
    var categoryId   = MutableStateFlow("")     // category id (drives specs schema)
    var cityFilter   = MutableStateFlow<String?>(null)
    /**
     * Holds coordinates for radius searches; cityFilter keeps the same choice as a string, which
     * is sent only when no radius is set.
     */
    var cityEntry    = MutableStateFlow<CityEntry?>(null)
    var radiusKm     = MutableStateFlow(0)       // 0 = no radius cap
    /** Structured filter state (price, condition, year, …, + per-category specs). */
    var filters      = MutableStateFlow(FilterValues())

    // ── Results ───────────────────────────────────────────
    private val _results = MutableStateFlow<List<Product>>(emptyList())
    val results: StateFlow<List<Product>> = _results.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // ── Live categories (loaded on init) ──────────────────
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()

    init {
        viewModelScope.launch {
            val fromServer = productRepo.getCategories()
            // Server categories come first, so on a duplicate id distinctBy keeps the server entry
            // and drops the catalog one; an empty server list falls back to the catalog alone.
            val merged = if (fromServer.isEmpty()) CategoryCatalog.allCategories
                         else (fromServer + CategoryCatalog.allCategories).distinctBy { it.id }
            _categories.value = CategoryCatalog.sortedByPopularity(merged)
        }
    }

    fun setCategory(id: String) {
        categoryId.value = id
        search()
    }

    fun setCity(entry: CityEntry?) {
        cityEntry.value  = entry
        // A null entry clears both fields, so neither coordinates nor a city name reach the next
        // search.
        cityFilter.value = entry?.toString()
        search()
    }

    fun setRadius(km: Int) {
        radiusKm.value = km
        search()
    }

    /** Applies category and structured filters together, then searches. */
    fun applyFilters(newCategory: String, newFilters: FilterValues) {
        categoryId.value = newCategory
        filters.value    = newFilters
        search()
    }

    /** The running search; a newer one cancels it, so older results never overwrite newer ones. */
    private var searchJob: Job? = null

    fun search() {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isLoading.value = true

            val entry     = cityEntry.value
            val km        = radiusKm.value.toDouble()
            val f         = filters.value

            // Location is sent as either a radius or a city name, never both. With radiusKm 25 the
            // call gets radius 25.0 and city null; with 0 it gets radius null and the city string.
            // Coordinates are passed whenever a city entry is set.
            val serverResults = productRepo.searchProducts(
                query.value,
                categoryId.value.takeIf { it.isNotBlank() },
                entry?.lat,
                entry?.lng,
                if (km > 0) km else null,
                if (km > 0) null else cityFilter.value
            )
            // The repository turns a cancelled request into an empty list; a replaced search stops here.
            ensureActive()

            // ── Client-side structured filtering ──
            val filtered = serverResults.filter { p ->
                val minP = f.minPrice.toDoubleOrNull()
                // Blank or non-numeric bounds parse to null and impose no limit; bounds are
                // inclusive, so minPrice "100" keeps a product priced exactly 100.
                val maxP = f.maxPrice.toDoubleOrNull()
                if (minP != null && p.price < minP) return@filter false
                if (maxP != null && p.price > maxP) return@filter false
                if (f.condition != null && p.condition != f.condition) return@filter false

                val specs = p.specs ?: emptyMap()
                val minY = f.minYear.toIntOrNull()
                val maxY = f.maxYear.toIntOrNull()
                if (minY != null || maxY != null) {
                    // With a year bound set, a product lacking a parsable year is excluded, as
                    // with rooms below, whereas the mileage and area checks keep products missing
                    // those specs.
                    val y = specs["year"]?.toIntOrNull() ?: return@filter false
                    if (minY != null && y < minY) return@filter false
                    if (maxY != null && y > maxY) return@filter false
                }
                val maxKm = f.maxMileage.toIntOrNull()
                if (maxKm != null) {
                    val m = specs["mileage_km"]?.toIntOrNull()
                    if (m != null && m > maxKm) return@filter false
                }
                val minR = f.minRooms.toIntOrNull()
                if (minR != null) {
                    val r = specs["rooms"]?.toIntOrNull() ?: return@filter false
                    if (r < minR) return@filter false
                }
                val maxA = f.maxArea.toIntOrNull()
                if (maxA != null) {
                    val a = specs["area_m2"]?.toIntOrNull()
                    if (a != null && a > maxA) return@filter false
                }

                // Per-category dynamic specs (exact integer match for numeric fields,
                // case-insensitive prefix match otherwise).
                val activeCat = categoryId.value
                val fields = SpecCatalog.fieldsFor(activeCat, activeCat)
                // Only keys the active category declares as NUMBER are compared as integers; any
                // other key, including ones the category does not declare, is matched as text.
                val numericKeys = fields.filter { it.type == SpecType.NUMBER }.map { it.key }.toSet()
                for ((k, v) in f.dynamicSpecs) {
                    val want = v.trim()
                    if (want.isEmpty()) continue
                    val have = specs[k] ?: ""
                    if (k in numericKeys) {
                        val haveNum = have.toIntOrNull()
                        val wantNum = want.toIntOrNull()
                        // Example: want "3" matches have "3" or "03", while a missing spec becomes
                        // "", fails to parse and drops the product.
                        if (haveNum == null || wantNum == null || haveNum != wantNum) return@filter false
                    } else {
                        // Example: want "toy" matches "Toyota"; blank wants were skipped above, so
                        // an empty have fails here.
                        if (!have.startsWith(want, ignoreCase = true)) return@filter false
                    }
                }
                true
            }

            // A job cancelled before this point writes neither results nor the loading flag,
            // leaving both to the search that replaced it.
            _results.value = filtered
            _isLoading.value = false
        }
    }
}
