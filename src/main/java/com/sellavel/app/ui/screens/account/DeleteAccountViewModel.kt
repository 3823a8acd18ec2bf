package com.sellavel.app.ui.screens.account

import androidx.lifecycle.ViewModel
import com.sellavel.app.data.remote.AccountDeletionRepository
import com.sellavel.app.data.remote.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Requests the signed-in user's deletion, then logs them out; [deleted] turns true after both. */
class DeleteAccountViewModel(
    private val deletions: AccountDeletionRepository,
    private val authRepo: AuthRepository,
) : ViewModel() {
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()
    private val _deleted = MutableStateFlow(false)
    val deleted: StateFlow<Boolean> = _deleted.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    suspend fun submit(reason: String?) {
        val user = authRepo.currentUser.value ?: return
        _isSubmitting.value = true
        _error.value = null
        deletions.requestDeletion(user, reason)
            .onSuccess {
                authRepo.logout()
                _deleted.value = true
            }
            .onFailure { _error.value = it.message }
        _isSubmitting.value = false
    }
}
