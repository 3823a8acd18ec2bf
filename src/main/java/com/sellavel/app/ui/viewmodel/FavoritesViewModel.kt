/*
 * Fetches the signed-in user's favorite products and publishes them with a loading flag raised
 * around the fetch; screens call load() and observe both flows.
 */
package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sellavel.app.data.model.Product
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.ProductRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FavoritesViewModel(
    private val productRepo: ProductRepository, private val authRepo: AuthRepository
) : ViewModel() {
    private val _favorites = MutableStateFlow<List<Product>>(emptyList())
    val favorites: StateFlow<List<Product>> = _favorites.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun load() {
        // With no signed-in user this returns at once, leaving the previous list and the loading
        // flag unchanged.
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            _isLoading.value = true
            _favorites.value = productRepo.getFavoriteProducts(uid)
            _isLoading.value = false
        }
    }
}
