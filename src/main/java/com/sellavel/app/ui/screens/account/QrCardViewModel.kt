/*
 * Exposes a seller's stats to the UI as a read-only flow that stays null until loadStats fetches
 * them on the view model's scope.
 */
package com.sellavel.app.ui.screens.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.SellerStatsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QrCardViewModel(
    private val statsRepo: SellerStatsRepository,
    private val auth: AuthRepository
) : ViewModel() {
    private val _stats = MutableStateFlow<SellerStatsRepository.Stats?>(null)
    val stats: StateFlow<SellerStatsRepository.Stats?> = _stats.asStateFlow()

    /**
     * Each call launches its own coroutine without cancelling earlier ones, so when calls overlap
     * the last to finish wins; if getStats throws, the value stays unchanged.
     */
    fun loadStats(sellerId: String) {
        viewModelScope.launch { _stats.value = statsRepo.getStats(sellerId) }
    }
}
