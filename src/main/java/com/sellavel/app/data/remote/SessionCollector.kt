package com.sellavel.app.data.remote

import com.sellavel.app.data.model.User
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the in-memory profile in sync with the auth session status. */
internal class SessionCollector<T>(private val authRepository: AuthRepository) : FlowCollector<SessionStatus> {
    override suspend fun emit(status: SessionStatus) {
        when (status) {
            is SessionStatus.Authenticated -> {
                // A session without a user id leaves the profile unchanged.
                val uid = status.session.user?.id ?: return
                val current: User? = authRepository._currentUser.value
                // Reloads only when the session user differs from the cached profile, so repeated
                // Authenticated statuses for the same user skip the fetch.
                if (current?.id != uid) {
                    authRepository.loadProfile(uid)
                }
            }
            is SessionStatus.NotAuthenticated -> {
                authRepository._currentUser.value = null
            }
            else -> Unit
        }
    }
}
