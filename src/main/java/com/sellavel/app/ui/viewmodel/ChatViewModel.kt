package com.sellavel.app.ui.viewmodel

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sellavel.app.data.model.ChatMessage
import com.sellavel.app.data.model.ChatThread
import com.sellavel.app.data.model.Deal
import com.sellavel.app.data.model.Rating
import com.sellavel.app.data.model.ReportReason
import com.sellavel.app.data.model.ReportTargetType
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.ChatRepository
import com.sellavel.app.data.remote.DealRepository
import com.sellavel.app.data.remote.RatingRepository
import com.sellavel.app.data.remote.ReportsRepository
import com.sellavel.app.util.UriUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val ratingRepo: RatingRepository = RatingRepository(),
    private val reportsRepo: ReportsRepository = ReportsRepository(),
    private val dealRepo: DealRepository = DealRepository()
) : ViewModel() {

    // ── submit-action outcome ─────────────────────────────────────
    /** What kind of action `submitState` describes (one shared state slot per chat screen). */
    enum class Kind { RATING, REPORT }

    /** Idle -> Submitting -> Success | Failure. Shared by rating and report submissions. */
    sealed interface SubmitState {
        data object Idle : SubmitState
        data object Submitting : SubmitState
        data class Success(val kind: Kind) : SubmitState
        data class Failure(val kind: Kind, val message: String?) : SubmitState
    }

    private val _thread = MutableStateFlow<ChatThread?>(null)
    val thread: StateFlow<ChatThread?> = _thread.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _otherUserLastSeen = MutableStateFlow<String?>(null)
    val otherUserLastSeen: StateFlow<String?> = _otherUserLastSeen.asStateFlow()

    private val _submitState = MutableStateFlow<SubmitState>(SubmitState.Idle)
    val submitState: StateFlow<SubmitState> = _submitState.asStateFlow()

    /**
     * The rating the current user has already given this thread's seller for this product, or null.
     * Loaded alongside thread+messages in [loadThread].
     */
    private val _existingRating = MutableStateFlow<Rating?>(null)
    val existingRating: StateFlow<Rating?> = _existingRating.asStateFlow()

    /** The deal record for this thread's product, or null if none yet. */
    private val _deal = MutableStateFlow<Deal?>(null)
    val deal: StateFlow<Deal?> = _deal.asStateFlow()

    /** Poll interval for live messages (3s) + lightweight presence every ~30s. */
    private var pollJob: Job? = null

    fun getCurrentUserId(): String? = authRepo.currentUserId

    // Open an existing thread
    fun loadThread(threadId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _thread.value = chatRepo.getThread(threadId)
            _messages.value = chatRepo.getMessages(threadId)
            // Loading is cleared after the first fetch, so the list shows before mark-as-read and
            // its refresh finish.
            _isLoading.value = false

            val uid = authRepo.currentUserId
            if (uid != null) {
                chatRepo.markThreadAsRead(threadId, uid)
                // This second fetch picks up the is_read flags that markThreadAsRead just changed.
                _messages.value = chatRepo.getMessages(threadId) // refresh so is_read flags are accurate

                // The rating is loaded only for a signed-in user. It also needs a product and
                // seller on the thread.
                loadExistingRatingIfAny()
            }

            // Lightweight presence + start polling for live messages.
            fetchOtherUserLastSeen()
            refreshDeal()
            startPolling()
        }
    }

    // Start a new conversation from a product page
    fun startChatByProduct(productId: String, onResult: (String?) -> Unit) {
        // When no user is signed in, onResult(null) runs at once. Otherwise it runs from the
        // coroutine after the thread is loaded.
        val uid = authRepo.currentUserId ?: run { onResult(null); return }
        viewModelScope.launch {
            _isLoading.value = true
            val threadId = chatRepo.findOrCreateThread(productId, uid)
            if (threadId != null) {
                _thread.value = chatRepo.getThread(threadId)
                _messages.value = chatRepo.getMessages(threadId)
                chatRepo.markThreadAsRead(threadId, uid)
                _messages.value = chatRepo.getMessages(threadId)
                fetchOtherUserLastSeen()
                refreshDeal()
                startPolling()
                _isLoading.value = false
                onResult(threadId)
            } else {
                _isLoading.value = false
                onResult(null)
            }
        }
    }

    /** Fetches the other party's last-seen value. Runs on a slower cadence than message polling. */
    private suspend fun fetchOtherUserLastSeen() {
        val t = _thread.value ?: return
        val uid = authRepo.currentUserId ?: return
        // Any user who is not the buyer is treated as the seller side, so the other party is the
        // buyer.
        val otherId = if (t.buyerId == uid) t.sellerId else t.buyerId
        _otherUserLastSeen.value = chatRepo.getOtherUserLastSeen(otherId)
    }

    private suspend fun loadExistingRatingIfAny() {
        val uid = authRepo.currentUserId ?: return
        val t = _thread.value ?: return
        val productId = t.product?.id ?: return
        val sellerId = t.seller?.id ?: return
        _existingRating.value = ratingRepo.getExistingRating(uid, sellerId, productId)
    }

    // Send a message (imageUrl=null for text-only)
    fun sendMessage(text: String, imageUrl: String? = null) {
        val threadId = _thread.value?.id ?: return
        val uid = authRepo.currentUserId ?: return
        // Blank text is allowed only when an image is attached.
        if (text.isBlank() && imageUrl == null) return

        // Add optimistically to UI
        val optimistic = ChatMessage(
            id = "temp_${System.currentTimeMillis()}",
            threadId = threadId,
            senderId = uid,
            content = text,
            imageUrl = imageUrl,
            createdAt = "\u0627\u0644\u0622\u0646"
        )
        // Every later getMessages result replaces the whole list, including the poll, so this temp
        // entry disappears once a fetch returns.
        _messages.value = _messages.value + optimistic

        // Then actually save to DB
        viewModelScope.launch {
            val success = chatRepo.sendMessage(threadId, uid, text, imageUrl)
            if (success) {
                // Refresh from DB to get the real id + timestamp
                _messages.value = chatRepo.getMessages(threadId)
            }
        }
    }

    // Pick image from URI, upload, then send
    fun sendImage(context: Context, uri: Uri) {
        val threadId = _thread.value?.id ?: return
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            // Optimistically reflect the image message immediately using a local preview URI.
            val optimistic = ChatMessage(
                id = "temp_img_${System.currentTimeMillis()}",
                threadId = threadId,
                senderId = uid,
                content = "",
                imageUrl = uri.toString(),
                createdAt = "\u0627\u0644\u0622\u0646"
            )
            _messages.value = _messages.value + optimistic

            // If reading or uploading the image fails, nothing is sent, and the local preview
            // lasts only until the next list refresh.
            val bytes = UriUtils.uriToByteArray(context, uri) ?: return@launch
            val fileName = UriUtils.getFileName(context, uri)
            val mime = UriUtils.getMimeType(context, uri)
            val url = chatRepo.uploadChatImage(bytes, fileName, mime) ?: return@launch
            val success = chatRepo.sendMessage(threadId, uid, "", url)
            if (success) _messages.value = chatRepo.getMessages(threadId)
        }
    }

    // Reload the messages of the current thread
    fun refreshMessages() {
        val threadId = _thread.value?.id ?: return
        viewModelScope.launch {
            _messages.value = chatRepo.getMessages(threadId)
        }
    }

    /**
     * Submit a rating for the seller of this thread's product. Updates [existingRating] on
     * success so the UI reflects the change without a re-fetch.
     */
    fun submitRating(stars: Int, comment: String, dealId: String? = null) {
        val uid = authRepo.currentUserId ?: return
        val t = _thread.value ?: return
        val productId = t.product?.id ?: return
        val sellerId = t.seller?.id ?: return
        // Stars outside 1..5 are dropped with no state change.
        if (stars !in 1..5) return
        // Explicit dealId wins (caller already resolved one); otherwise auto-link to the current
        // deal only if it's valid for rating.
        val resolvedDealId = dealId ?: _deal.value.takeIf { dealRepo.isDealValidForRating(it) }?.id
        // This is set before launching so the screen sees Submitting at once. The early returns
        // above leave submitState unchanged.
        _submitState.value = SubmitState.Submitting
        viewModelScope.launch {
            val ok = ratingRepo.submitRating(
                raterId = uid, ratedUserId = sellerId, productId = productId,
                stars = stars, comment = comment, dealId = resolvedDealId
            )
            if (!ok) {
                // submitRating reports only a Boolean, so there is no message to pass on.
                _submitState.value = SubmitState.Failure(Kind.RATING, null)
                return@launch
            }
            // The stored rating is read back, so existingRating matches what the repository holds
            // rather than the submitted values.
            _existingRating.value = ratingRepo.getExistingRating(
                raterId = uid, ratedUserId = sellerId, productId = productId
            )
            _submitState.value = SubmitState.Success(Kind.RATING)
        }
    }

    private suspend fun refreshDeal() {
        authRepo.currentUserId ?: return
        val t = _thread.value ?: return
        val productId = t.product?.id ?: return
        _deal.value = dealRepo.getDealFor(productId = productId, buyerId = t.buyerId)
    }

    /** The current user confirms their own side of the deal close. */
    fun confirmDeal() {
        val dealId = _deal.value?.id ?: return
        viewModelScope.launch {
            // The deal is re-read only when the confirm succeeds, so a failed call leaves the
            // shown state unchanged.
            if (dealRepo.confirmDealClose(dealId)) refreshDeal()
        }
    }

    /** The current user withdraws their own side of the deal close. */
    fun cancelDeal() {
        val dealId = _deal.value?.id ?: return
        viewModelScope.launch {
            if (dealRepo.cancelDealClose(dealId)) refreshDeal()
        }
    }

    /**
     * Submit a report against the other party in this thread (buyer<->seller).
     */
    fun submitReportUser(reason: ReportReason, description: String) {
        val uid = authRepo.currentUserId ?: return
        val t = _thread.value ?: return
        val otherId = if (t.buyerId == uid) t.sellerId else t.buyerId
        // A blank other id skips the report and leaves submitState as it was.
        if (otherId.isBlank()) return
        _submitState.value = SubmitState.Submitting
        viewModelScope.launch {
            // The Result is folded into submitState, and the failure's message is kept for the
            // screen.
            reportsRepo.submit(
                reporterId = uid,
                targetType = ReportTargetType.USER,
                targetUserId = otherId,
                targetProductId = null,
                threadId = t.id,
                reason = reason,
                description = description.ifBlank { null }
            ).fold(
                onSuccess = { _submitState.value = SubmitState.Success(Kind.REPORT) },
                onFailure = { _submitState.value = SubmitState.Failure(Kind.REPORT, it.message) }
            )
        }
    }

    /** The screen acknowledged a Success/Failure (e.g. has shown its toast); reset for the next action. */
    fun acknowledgeSubmit() { _submitState.value = SubmitState.Idle }

    // ── Polling (live messages + presence) ───────────────────────────────

    private fun startPolling() {
        // Cancelling any earlier loop keeps a second loadThread or startChatByProduct call from
        // running two pollers on the same list.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var presenceTick = 0
            while (isActive) {
                // The wait comes before the first fetch because callers have just loaded the
                // messages. It sits outside the try, so cancellation during the wait ends the loop
                // instead of being swallowed.
                delay(3000L)
                // A null thread ends the loop for good; polling restarts only when startPolling
                // runs again from loadThread or startChatByProduct.
                val threadId = _thread.value?.id ?: break
                try {
                    _messages.value = chatRepo.getMessages(threadId)

                    // The count rises only after a fetch that did not throw, so presence refreshes
                    // on every tenth successful poll. At 3000 ms per wait that is about 30 s, plus
                    // fetch time.
                    presenceTick++
                    if (presenceTick % 10 == 0) fetchOtherUserLastSeen() // ~every 30s
                } catch (_: Exception) { /* ignore transient errors; keep polling */ }
            }
        }
    }

    /**
     * The screen can call this to pause polling. onCleared calls it too.
     */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
