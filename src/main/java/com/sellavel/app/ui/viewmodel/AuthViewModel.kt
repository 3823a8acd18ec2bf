/*
 * Wraps AuthRepository calls for the UI, launching each one in viewModelScope so the work is
 * cancelled when the ViewModel is cleared. User, loading and error state come straight from the
 * repository's flows, while session status is re-shared as a StateFlow. Each action reports
 * success only through its callback, which runs after the repository call returns. Consent is
 * stored remotely first and only then copied into the optional settings repository.
 */
package com.sellavel.app.ui.viewmodel

import android.app.Activity
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.SettingsRepository
import com.sellavel.app.data.model.User
import com.sellavel.app.data.remote.AuthRepository
import io.github.jan.supabase.auth.status.SessionStatus
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel للمصادقة.
 *
 * يستخدم [AuthRepository] للدخول والتسجيل عبر Supabase.
 */
class AuthViewModel(
    private val repo: AuthRepository,
    private val settingsRepo: SettingsRepository? = null
) : ViewModel() {

    /**
     * These are the repository's own flows handed out as they are, so every collector sees the
     * state the repository writes.
     */
    val currentUser: StateFlow<User?> = repo.currentUser
    val isLoading: StateFlow<Boolean> = repo.isLoading
    val error: StateFlow<String?>     = repo.error

    /**
     * حالة جلسة Supabase كـ StateFlow، تبدأ بـ Initializing
     * وتبقى نشطة 5 ثوانٍ بعد آخر مشترك.
     */
    val sessionStatus = repo.sessionStatus.stateIn(
        scope        = viewModelScope,
        started      = SharingStarted.WhileSubscribed(5000),
        initialValue = SessionStatus.Initializing
    )

    /**
     * Read from the repository on each access rather than observed, so a caller gets no update
     * when it changes.
     */
    val isLoggedIn: Boolean get() = repo.isLoggedIn

    /** يسترجع الجلسة المحفوظة */
    fun checkSession() {
        viewModelScope.launch { repo.checkSession() }
    }

    fun login(email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // On a false result no callback runs.
            if (repo.login(email, password)) onSuccess()
        }
    }

    fun loginWithGoogle(
        activity: Activity,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            val success = repo.loginWithGoogle(activity)
            // If login fails but repo.error holds null at that moment, neither onSuccess nor
            // onError runs.
            if (success) onSuccess()
            else repo.error.value?.let { onError(it) }
        }
    }

    fun register(
        name: String,
        email: String,
        password: String,
        phone: String,
        city: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            if (repo.register(name, email, password, phone, city)) onSuccess()
        }
    }

    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            // onComplete runs only after logout returns; if logout throws, it is skipped.
            repo.logout()
            onComplete()
        }
    }

    /** يطلب إرسال رابط إعادة تعيين كلمة المرور */
    fun requestPasswordReset(email: String, onSent: () -> Unit) {
        viewModelScope.launch {
            if (repo.requestPasswordReset(email)) onSent()
        }
    }

    /**
     * يُحدّث كلمة المرور.
     * يُنهي الجلسة بعد النجاح ليسجل المستخدم دخوله بكلمة المرور الجديدة.
     */
    fun updatePassword(newPassword: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // logout and onDone run only on a true result; on failure the session is kept and no
            // callback fires.
            if (repo.updatePassword(newPassword)) {
                repo.logout()
                onDone()
            }
        }
    }

    /**
     * يُسجّل موافقة المستخدم على الشروط.
     *
     * يُسجّل الموافقة عبر [AuthRepository] ثم محلياً في [SettingsRepository]
     * عند النجاح. يُعيد النجاح في [onComplete]: false يعني الفشل.
     */
    fun recordConsent(
        termsVersion: String = SettingsRepository.CURRENT_TERMS_VERSION,
        privacyVersion: String = SettingsRepository.CURRENT_PRIVACY_VERSION,
        onComplete: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            // Instant.toString gives an ISO-8601 UTC timestamp, which is passed on as the consent
            // time.
            val now = Instant.now().toString()
            val ok = try {
                repo.recordConsent(termsVersion, privacyVersion, now)
            } catch (e: CancellationException) {
                throw e                    // لا يُبتلع الإلغاء
            } catch (e: Throwable) {
                // The message is cut to 120 characters; a null message is logged as "null".
                Log.w("SellaVel/Auth",
                    "recordConsent failed: ${e.message?.take(120)}")
                false
            }
            // The local record is written only after remote success and is skipped when
            // settingsRepo is null, yet onComplete still receives true.
            if (ok) settingsRepo?.recordConsent(true, true, true, termsVersion, privacyVersion)
            onComplete(ok)
        }
    }

    fun clearError() = repo.clearError()
}
