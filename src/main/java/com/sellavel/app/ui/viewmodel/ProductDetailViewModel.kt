package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.model.Deal
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.ReportReason
import com.sellavel.app.data.model.ReportTargetType
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.ChatRepository
import com.sellavel.app.data.remote.DealRepository
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.data.remote.ReportsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProductDetailViewModel(
    private val productRepo: ProductRepository,
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val reportsRepository: ReportsRepository = ReportsRepository(),
    private val dealRepo: DealRepository = DealRepository()
) : ViewModel() {

    private val _product = MutableStateFlow<Product?>(null)
    val product = _product.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isFavorite = MutableStateFlow(false)
    val isFavorite = _isFavorite.asStateFlow()

    /**
     * Lifecycle of the listing-report submission: its progress and outcome,
     * published back to the screen.
     */
    sealed interface SubmitState {
        data object Idle : SubmitState
        data object Submitting : SubmitState
        data object Success : SubmitState
        data class Failure(val message: String?) : SubmitState
    }

    private val _submitState = MutableStateFlow<SubmitState>(SubmitState.Idle)
    val submitState = _submitState.asStateFlow()

    /**
     * Close-deal request on this product, or null. Loaded in [load] and updated
     * by [requestDealClose] / [cancelDealClose].
     */
    private val _deal = MutableStateFlow<Deal?>(null)
    val deal = _deal.asStateFlow()

    fun load(productId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _product.value = productRepo.getProduct(productId)
            // With no signed-in user the product stays shown, but the favorite flag and deal are
            // not reloaded and keep their previous values.
            val userId = authRepo.currentUserId ?: run { _isLoading.value = false; return@launch }
            _isFavorite.value = productRepo.isFavorite(productId, userId)

            // Record a view. Skip when the seller is unknown or the viewer is the seller.
            val sellerId = _product.value?.sellerId
            // Every early exit must clear the loading flag itself. For the seller or an unknown
            // seller, no view is recorded and no deal is fetched.
            if (sellerId == null || sellerId == userId) {
                _isLoading.value = false
                return@launch
            }
            productRepo.incrementView(productId, userId)
            // Refetched after the increment so the published product reflects the recorded view.
            _product.value = productRepo.getProduct(productId)

            // Pull any existing deal.
            _deal.value = dealRepo.getDealFor(productId, userId)
            _isLoading.value = false
        }
    }

    /** Buyer-side: ask the seller to close the deal. No-op if no product is loaded,
     *  no user is signed in, or the listing belongs to the caller. */
    fun requestDealClose() {
        val p = _product.value ?: return
        val buyerId = authRepo.currentUserId ?: return
        if (p.sellerId == buyerId) return
        viewModelScope.launch {
            val created = dealRepo.requestDealClose(p.id, buyerId, p.sellerId)
            // A null result leaves the previously published deal in place.
            if (created != null) _deal.value = created
        }
    }

    /** Buyer-side: cancel their pending request. */
    fun cancelDealClose() {
        val dealId = _deal.value?.id ?: return
        viewModelScope.launch {
            val ok = dealRepo.cancelDealClose(dealId)
            if (ok) {
                // Refetch the deal after cancelling.
                val productId = _product.value?.id ?: return@launch
                val buyerId = authRepo.currentUserId ?: return@launch
                _deal.value = dealRepo.getDealFor(productId, buyerId)
            }
        }
    }

    fun toggleFavorite() {
        val p = _product.value ?: return
        val userId = authRepo.currentUserId ?: return
        val newState = !_isFavorite.value
        // Flipped before the write so the screen updates at once. The launched call sends this
        // computed value rather than re-reading the flow.
        _isFavorite.value = newState
        viewModelScope.launch { productRepo.toggleFavorite(p.id, userId, newState) }
    }

    /**
     * Open (or reuse) a chat thread about the loaded product. Returns null when
     * no product is loaded or no user is signed in.
     */
    suspend fun startChat(): String? {
        val p = _product.value ?: return null
        val buyerId = authRepo.currentUserId ?: return null
        return chatRepo.findOrCreateThread(p.id, buyerId)
    }

    /**
     * Submit a `LISTING`-targeted report on the currently-loaded product. The
     * outcome is published on [submitState]; a blank description is sent as null.
     */
    fun submitReportListing(reason: ReportReason, description: String) {
        // Returns without touching submitState when no user or product is present, so the screen
        // stays Idle.
        val viewerId = authRepo.currentUserId ?: return
        val product = _product.value ?: return
        // Set synchronously, before the coroutine starts, so the screen sees Submitting
        // immediately.
        _submitState.value = SubmitState.Submitting
        viewModelScope.launch {
            val result = reportsRepository.submit(
                viewerId,
                ReportTargetType.LISTING,
                null,
                product.id,
                null,
                reason,
                description.ifBlank { null }
            )
            // The failure message may be null.
            _submitState.value = result.fold(
                onSuccess = { SubmitState.Success },
                onFailure = { SubmitState.Failure(it.message) }
            )
        }
    }

    /**
     * The screen calls this after handling Success or Failure so the next report starts from Idle.
     */
    fun acknowledgeSubmit() {
        _submitState.value = SubmitState.Idle
    }
}
