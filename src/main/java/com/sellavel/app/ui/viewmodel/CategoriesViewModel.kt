/*
 * Fetches categories from the product repository, keeps only top-level ones, orders them with the
 * catalog's popularity sort and publishes the list. A loading flag is raised around the fetch;
 * screens call load() and observe both read-only flows.
 */
package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.remote.ProductRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CategoriesViewModel(private val productRepo: ProductRepository) : ViewModel() {
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Each call launches a new coroutine, so the list stays empty until the first fetch finishes,
     * and a repeated call replaces it with the latest result.
     */
    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            // Only top-level categories (no parent), ordered by popularity
            _categories.value =
                CategoryCatalog.sortedByPopularity(productRepo.getCategories().filter { it.parentId == null })
            _isLoading.value = false
        }
    }
}
