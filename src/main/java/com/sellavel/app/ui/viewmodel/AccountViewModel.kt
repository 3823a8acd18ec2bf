/*
 * Shares the repository's signed-in user with the UI and runs logout in the view model's coroutine
 * scope, then reports completion through a callback.
 */
package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.model.User
import com.sellavel.app.data.remote.AuthRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountViewModel(private val authRepo: AuthRepository) : ViewModel() {

    val currentUser: StateFlow<User?> = authRepo.currentUser

    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            authRepo.logout()
            // Runs only if logout returns without throwing and the coroutine is not cancelled
            // first.
            onComplete()
        }
    }
}
