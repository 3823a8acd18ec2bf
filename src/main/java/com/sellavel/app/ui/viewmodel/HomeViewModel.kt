/*
 * Holds the home screen's state as read-only StateFlows fed by the product, location,
 * recently-viewed and auth repositories. Construction starts the catalog load and the
 * recently-viewed load, each in its own viewModelScope coroutine, so their results arrive
 * independently. The recently-viewed list is kept in memory, newest first, and push and clear
 * change it without reloading it. Location lookup is started from outside with a Context and
 * reports progress through isLocating.
 */
package com.sellavel.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.LocationRepository
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.data.remote.RecentlyViewedRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val productRepo: ProductRepository,
    private val locationRepo: LocationRepository,
    private val recentlyViewedRepo: RecentlyViewedRepository,
    private val authRepo: AuthRepository,
) : ViewModel() {

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories = _categories.asStateFlow()

    /** المنتجات المميزة */
    private val _featured = MutableStateFlow<List<Product>>(emptyList())
    val featured = _featured.asStateFlow()

    /** أحدث المنتجات */
    private val _recent = MutableStateFlow<List<Product>>(emptyList())
    val recent = _recent.asStateFlow()

    private val _recentlyViewed = MutableStateFlow<List<Product>>(emptyList())
    val recentlyViewed = _recentlyViewed.asStateFlow()

    private val _isRecentLoading = MutableStateFlow(false)
    val isRecentLoading = _isRecentLoading.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _currentLocation = MutableStateFlow("جارٍ تحديد موقعك…")
    val currentLocation = _currentLocation.asStateFlow()

    private val _isLocating = MutableStateFlow(false)
    val isLocating = _isLocating.asStateFlow()

    init {
        load()
        loadRecentlyViewed()
    }

    fun load() {
        viewModelScope.launch {
            // Categories, featured and recent products are fetched one after another, so the
            // screen receives categories before the product lists.
            _isLoading.value = true
            // ترتيب الأقسام الرئيسية (بلا قسم أب) بالشعبية
            val allCats  = productRepo.getCategories()
            // Only categories without a parent are kept, then ordered by popularity.
            val topLevel = allCats.filter { it.parentId == null }
            _categories.value   = CategoryCatalog.sortedByPopularity(topLevel)
            _featured.value     = productRepo.getFeaturedProducts()
            _recent.value       = productRepo.getRecentProducts()
            _isLoading.value    = false
        }
    }

    fun loadRecentlyViewed() {
        // With no signed-in user, the list is emptied at once and no coroutine is launched.
        val uid = authRepo.currentUserId ?: run {
            _recentlyViewed.value = emptyList()
            return
        }
        viewModelScope.launch {
            _isRecentLoading.value = true
            _recentlyViewed.value = recentlyViewedRepo.listForUser(uid)
            _isRecentLoading.value = false
        }
    }

    fun pushRecentlyViewed(product: Product, userId: String) {
        viewModelScope.launch {
            // The in-memory list changes only after markViewed returns.
            recentlyViewedRepo.markViewed(userId, product)
            val current = _recentlyViewed.value.toMutableList()
            // Removing any earlier entry with the same id moves the product to the front instead
            // of duplicating it. For example, pushing B onto [A, B, C] gives [B, A, C]. A 51st
            // distinct product drops the oldest entry, so at most 50 are kept.
            current.removeAll { it.id == product.id }
            current.add(0, product)
            if (current.size > 50) current.subList(50, current.size).clear()
            _recentlyViewed.value = current
        }
    }

    fun clearRecentlyViewed() {
        val uid = authRepo.currentUserId
        // Local storage is cleared only for a signed-in user, but the in-memory list is emptied
        // either way.
        if (uid != null) recentlyViewedRepo.clearLocal(uid)
        _recentlyViewed.value = emptyList()
    }

    /** يحدّد موقع المستخدم واسم المدينة.
     *  لا يطلب الإذن؛ إن لم يكن ممنوحاً يعرض دعوة للضغط فقط. */
    fun resolveCurrentLocation(context: Context) {
        // Without permission, this shows the tap prompt and returns without starting a lookup.
        if (!locationRepo.hasLocationPermission(context)) {
            _currentLocation.value = "اضغط لتحديد موقعك"
            return
        }
        // A call made while a lookup is marked in progress returns early.
        if (_isLocating.value) return
        viewModelScope.launch {
            _isLocating.value = true
            try {
                val loc = locationRepo.getCurrentLocation(context)
                if (loc != null) {
                    val city = locationRepo.reverseGeocode(context, loc.latitude, loc.longitude)
                    // A missing city name falls back to a generic label. A null location or any
                    // exception shows the failure label instead.
                    _currentLocation.value = city?.toString() ?: "موقعك الحالي"
                } else {
                    _currentLocation.value = "تعذّر تحديد الموقع"
                }
            } catch (_: Exception) {
                _currentLocation.value = "تعذّر تحديد الموقع"
            } finally {
                // The flag is reset whether the lookup succeeds, fails or throws.
                _isLocating.value = false
            }
        }
    }
}
