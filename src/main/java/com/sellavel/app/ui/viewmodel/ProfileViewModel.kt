/*
 * Fetches a user and the products that user sells, exposing each, plus a loading flag, as
 * read-only state flows for a profile screen; one call to load fills both flows in turn inside the
 * view model's scope and raises the flag around the work.
 */
package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.User
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.data.remote.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val userRepo: UserRepository,
    private val productRepo: ProductRepository
) : ViewModel() {

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun load(userId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _user.value = userRepo.getUser(userId)
            // This runs only after getUser returns, so the two requests are sequential, and the
            // same id is used as the seller id.
            _products.value = productRepo.getProductsBySeller(userId)
            _isLoading.value = false
        }
    }
}
