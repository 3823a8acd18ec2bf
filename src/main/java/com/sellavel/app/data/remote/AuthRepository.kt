package com.sellavel.app.data.remote

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.sellavel.app.BuildConfig
import com.sellavel.app.R
import com.sellavel.app.data.SettingsRepository
import com.sellavel.app.data.model.User
import com.sellavel.app.util.RateLimiter
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.query.Columns
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The class is open and the mutable flows are protected, so a subclass can override the suspend
 * methods and still publish user, loading and error state.
 */
open class AuthRepository(
    private val context: Context
) {
    private val auth = SupabaseProvider.auth
    private val rateLimiter = RateLimiter(context)

    protected val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    protected val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    protected val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /** Live session status. */
    val sessionStatus: Flow<SessionStatus> = auth.sessionStatus

    init {
        // Every Authenticated emission reloads the profile, and NotAuthenticated clears it. Other
        // statuses leave the published user as it is.
        CoroutineScope(Dispatchers.Main).launch {
            auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated ->
                        status.session.user?.id?.let { loadProfile(it) }
                    is SessionStatus.NotAuthenticated -> _currentUser.value = null
                    // LoadingFromStorage / NetworkError — wait for a
                    // terminal state before touching the profile.
                    else -> Unit
                }
            }
        }
    }

    /** uid of current Supabase session, or null. */
    val currentUserId: String? get() = auth.currentSessionOrNull()?.user?.id

    /** True iff a Supabase session is currently in memory. */
    val isLoggedIn: Boolean get() = auth.currentSessionOrNull() != null

    /**
     * Refreshes `currentUser` from the in-memory session, if any.
     * Any unexpected error is logged and swallowed.
     */
    suspend fun checkSession() {
        // This catches the same cancellation type as the kotlinx alias used elsewhere in this
        // file.
        try {
            val uid = auth.currentSessionOrNull()?.user?.id
            uid?.let { loadProfile(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Swallow: the sessionStatus collector refreshes the profile anyway.
            Log.w(TAG, "checkSession failed: ${t.message?.take(120)}")
        }
    }

    /**
     * Sign in with email/password.
     *
     * Checks `RateLimiter` BEFORE each request and records a failed
     * attempt on any throwable. The blocking message renders with a
     * retry-after countdown via plurals.
     *
     * The developer test-account combination is handled first by
     * [loginWithTestAccountIfApplicable]: it signs in and, if that
     * fails, provisions the account via signUp.
     */
    open suspend fun login(email: String, password: String): Boolean {
        // Test-account shortcut. Bypasses RateLimiter and writes the user
        // through `loadProfile` like a real login.
        loginWithTestAccountIfApplicable(email, password)?.let { return it }

        // The limiter is checked before the loading flag is set, so a blocked call never flips
        // isLoading. The identifier is the email exactly as passed in.
        if (rateLimiter.isBlocked(RateLimiter.Action.LOGIN, email)) {
            _error.value = blockingMessage(RateLimiter.Action.LOGIN, email)
            return false
        }

        // The error is cleared only after the block check passes, so a blocked call shows the
        // countdown instead.
        _isLoading.value = true
        _error.value = null
        return try {
            auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
            // A success clears the failure history for this email, so earlier failures never add
            // up toward a later block.
            rateLimiter.clear(RateLimiter.Action.LOGIN, email)
            true
        } catch (e: CancellationException) {
            // Structured-concurrency: never swallow a cancellation. The
            // finally still runs to reset _isLoading.
            throw e
        } catch (t: Throwable) {
            // Only a truncated message is logged.
            Log.w(TAG, "login failed: ${t.message?.take(120)}")
            // justBlocked is true when this failure is the one that triggers the block. In that
            // case the countdown message replaces the server's error text.
            val justBlocked = rateLimiter.recordAttempt(RateLimiter.Action.LOGIN, email)
            _error.value = if (justBlocked)
                blockingMessage(RateLimiter.Action.LOGIN, email)
            else
                t.message ?: "فشل تسجيل الدخول"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Test-account login path. Returns null when the credentials are not
     * the test-account combination, otherwise the login result.
     *
     * Always works against the single canonical test email, regardless of
     * whether the short or the full form was typed.
     *
     * Strategy: try `signInWith` first. If that fails, fall back to
     * `signUpWith` with the `TEST_ACCOUNT_PROFILE_*` metadata and upsert
     * the private settings row. If signUp fails too, retry signInWith
     * once and surface whatever it returns.
     */
    private suspend fun loginWithTestAccountIfApplicable(
        email: String,
        password: String
    ): Boolean? {
        // null means this is not the test account, and login falls through to the normal
        // rate-limited path.
        if (!isTestAccountCombo(email, password)) return null

        // Always use the canonical email for both signIn and signUp.
        val canonicalEmail = TEST_ACCOUNT_EMAIL

        _isLoading.value = true
        _error.value = null
        return try {
            // 1) Try signInWith first — most calls are repeats.
            try {
                auth.signInWith(Email) {
                    this.email = canonicalEmail
                    this.password = TEST_ACCOUNT_PASSWORD
                }
                // Record consent so the consent gate doesn't block the
                // test account.
                currentUserId?.let { uid -> grantTestAccountConsent(uid) }
                // No loadProfile here: a successful signIn moves sessionStatus to Authenticated,
                // and the collector in init loads the profile.
                true
            } catch (signInErr: CancellationException) {
                // Don't swallow cancellation. The method's `finally`
                // still runs to reset _isLoading.
                throw signInErr
            } catch (signInErr: Throwable) {
                // 2) Auto-provision: sign up.
                try {
                    auth.signUpWith(Email) {
                        this.email = canonicalEmail
                        this.password = TEST_ACCOUNT_PASSWORD
                        // These metadata keys match the ones buildStubProfileFromSession reads, so
                        // a missing profiles row still yields the fixture's name, phone, city and
                        // avatar.
                        data = buildJsonObject {
                            put("name", TEST_ACCOUNT_PROFILE_NAME)
                            put("phone", TEST_ACCOUNT_PROFILE_PHONE)
                            put("city", TEST_ACCOUNT_PROFILE_CITY)
                            put("avatar_url", TEST_ACCOUNT_PROFILE_AVATAR)
                        }
                    }
                    // Upsert settings row to keep the canonical fixture in sync.
                    val uid = currentUserId
                    // currentUserId is null when signUp left no session in memory. Settings,
                    // profile and consent are then skipped, but the method still returns true
                    // below.
                    uid?.let {
                        upsertPrivateSettings(
                            userId = it,
                            phone = TEST_ACCOUNT_PROFILE_PHONE,
                            city = TEST_ACCOUNT_PROFILE_CITY
                        )
                        loadProfile(it)
                        // Same consent grant as the sign-in branch above.
                        // Best-effort: failures are logged, the login
                        // itself still succeeds.
                        grantTestAccountConsent(it)
                    }
                    true
                } catch (signUpErr: CancellationException) {
                    throw signUpErr
                } catch (signUpErr: Throwable) {
                    // Race: another concurrent attempt won, retry signIn.
                    Log.i(TAG, "test account signUp raced, retrying signIn: ${signUpErr.message?.take(80)}")
                    // This is the only retry. Its result, success or failure, is what the test
                    // path returns.
                    try {
                        auth.signInWith(Email) {
                            this.email = canonicalEmail
                            this.password = TEST_ACCOUNT_PASSWORD
                        }
                        // See paired call in branch (1) above.
                        currentUserId?.let { uid -> grantTestAccountConsent(uid) }
                        true
                    } catch (verifyErr: CancellationException) {
                        // Same cancellation contract as the outer try/catch.
                        throw verifyErr
                    } catch (verifyErr: Throwable) {
                        Log.w(TAG, "test account provision failed: ${verifyErr.message?.take(120)}")
                        _error.value = verifyErr.message ?: "فشل تسجيل الدخول"
                        false
                    }
                }
            }
        } finally {
            // This single finally resets the loading flag for all three attempts: signIn, signUp
            // and the retry signIn.
            _isLoading.value = false
        }
    }

    /**
     * Writes the three consent timestamps and the current version identifiers
     * for the signed-in test account, both to Supabase (via
     * [recordConsent]) and to the local `SettingsRepository` mirror.
     *
     * Best-effort: any failure is logged and swallowed — the login itself
     * already succeeded.
     */
    private suspend fun grantTestAccountConsent(@Suppress("UNUSED_PARAMETER") uid: String) {
        // A single timestamp is taken, and recordConsent uses it for all three accepted_at
        // columns.
        val nowIso = Instant.now().toString()
        // The server write and the local mirror are tried independently, so a failure in one still
        // lets the other run. A false return from recordConsent when there is no session is
        // ignored.
        try {
            recordConsent(
                termsVersion = SettingsRepository.CURRENT_TERMS_VERSION,
                privacyVersion = SettingsRepository.CURRENT_PRIVACY_VERSION,
                nowIsoTimestamp = nowIso
            )
        } catch (e: CancellationException) {
            // Honor cancellation — caller's coroutine has been aborted.
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "test account consent (server) failed: ${e.message?.take(80)}")
        }
        try {
            SettingsRepository(context).recordConsent(
                ageConfirmed = true,
                termsAccepted = true,
                privacyAccepted = true,
                termsVersion = SettingsRepository.CURRENT_TERMS_VERSION,
                privacyVersion = SettingsRepository.CURRENT_PRIVACY_VERSION
            )
        } catch (e: Throwable) {
            Log.w(TAG, "test account consent (local mirror) failed: ${e.message?.take(80)}")
        }
    }

    /**
     * Sign up. Rate-limited just like login.
     */
    open suspend fun register(
        name: String,
        email: String,
        password: String,
        phone: String,
        city: String
    ): Boolean {
        if (rateLimiter.isBlocked(RateLimiter.Action.SIGNUP, email)) {
            _error.value = blockingMessage(RateLimiter.Action.SIGNUP, email)
            return false
        }

        _isLoading.value = true
        _error.value = null
        return try {
            auth.signUpWith(Email) {
                this.email = email
                this.password = password
                data = buildJsonObject {
                    put("name", name)
                    put("phone", phone)
                    put("city", city)
                }
            }
            // The limiter is cleared before the settings write. upsertPrivateSettings logs and
            // swallows its own errors, so register still returns true if that write fails.
            rateLimiter.clear(RateLimiter.Action.SIGNUP, email)
            // Store phone + city in the private settings row, then reload.
            currentUserId?.let { uid ->
                upsertPrivateSettings(uid, phone, city)
                loadProfile(uid)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "register failed: ${t.message?.take(120)}")
            val justBlocked = rateLimiter.recordAttempt(RateLimiter.Action.SIGNUP, email)
            _error.value = if (justBlocked)
                blockingMessage(RateLimiter.Action.SIGNUP, email)
            else
                t.message ?: "فشل إنشاء الحساب"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Sign in with Google via the Credential Manager sign-in widget, then
     * exchange the resulting ID token with Supabase. Returns true on success.
     */
    suspend fun loginWithGoogle(activity: Activity): Boolean {
        _isLoading.value = true
        _error.value = null

        val webClientId = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
        if (webClientId.isBlank()) {
            _isLoading.value = false
            _error.value = "GOOGLE_WEB_CLIENT_ID غير مُهيّأ"
            return false
        }

        // With filtering off, every Google account on the device is offered, not only ones that
        // signed in before. Auto-select lets a single matching account sign in without a picker.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(true)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(activity)
        // GetCredentialException is caught before the general Exception catch and sets no error
        // message. Every other failure shows its message.
        val result = try {
            credentialManager.getCredential(activity, request)
        } catch (e: GetCredentialException) {
            // This function has no finally block, so each early return resets isLoading itself.
            _isLoading.value = false
            return false
        } catch (e: Exception) {
            _isLoading.value = false
            _error.value = e.message ?: "فشل تسجيل الدخول عبر Google"
            return false
        }

        val credential = result.credential
        // Only a Google ID-token credential is accepted. Any other credential type returned by
        // Credential Manager is rejected.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            _isLoading.value = false
            _error.value = "نوع بيانات الاعتماد غير مدعوم"
            return false
        }

        val googleCred = try {
            GoogleIdTokenCredential.createFrom(credential.data)
        } catch (e: GoogleIdTokenParsingException) {
            _isLoading.value = false
            _error.value = "تعذّر قراءة رمز Google المميز"
            return false
        }

        return try {
            auth.signInWith(IDToken) {
                idToken = googleCred.idToken
                provider = Google
            }
            _isLoading.value = false
            true
        } catch (e: CancellationException) {
            _isLoading.value = false
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "loginWithGoogle failed: ${t.message?.take(120)}")
            _error.value = t.message ?: "فشل التحقق من حساب Google"
            _isLoading.value = false
            false
        }
    }

    /**
     * Fetches the profile from `profiles`, overlays the private
     * `user_settings` row to populate `phone` + `city`, then publishes a
     * `User` to `_currentUser`.
     *
     * Failures are logged and leave `_currentUser` unchanged; a failed
     * `user_settings` fetch never blocks the rest of the profile.
     */
    open suspend fun loadProfile(userId: String) {
        try {
            val profile = SupabaseProvider.postgrest["profiles"]
                .select(Columns.ALL) { filter { eq("id", userId) } }
                .decodeList<User>()
                .firstOrNull()
            // The stub is built from the current session, not from userId. Its id is the session
            // user's id, or "" when there is no session.
            if (profile == null) {
                // No profile row yet: publish a stub built from the
                // session metadata instead of clearing the user.
                _currentUser.value = buildStubProfileFromSession()
                return
            }
            // Best-effort: fetch private phone + city from user_settings.
            // NEVER block the profile push if this fetch fails.
            val settings = try {
                SupabaseProvider.postgrest["user_settings"]
                    .select(Columns.ALL) { filter { eq("user_id", userId) } }
                    .decodeList<UserSettingsRow>()
                    .firstOrNull()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrow cancellation so structured concurrency is preserved.
                throw e
            } catch (e: Exception) {
                Log.w(
                    "AuthRepository/loadProfile",
                    "user_settings fetch failed for ${redactUuid(userId)}: ${e.message?.take(80)}"
                )
                null
            }
            // A field that is null in user_settings, or a missing settings row, falls back to the
            // value on the profiles row.
            _currentUser.value = profile.copy(
                phone = settings?.phone ?: profile.phone,
                city = settings?.city ?: profile.city
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation means the calling scope is shutting down; don't
            // convert it into a _currentUser mutation.
            throw e
        } catch (t: Throwable) {
            // `_currentUser` is intentionally left unchanged so transient
            // failures don't clear the previous user.
            Log.w(
                TAG,
                "loadProfile failed for ${redactUuid(userId)}: ${t.message?.take(120)}"
            )
        }
    }

    /**
     * Builds a minimal `User` from the current Supabase session's
     * `user_metadata`. Used when the `profiles` row is missing but the
     * user is authenticated.
     */
    private fun buildStubProfileFromSession(): User {
        val session = auth.currentSessionOrNull()
        val meta = session?.user?.userMetadata
        val email = session?.user?.email.orEmpty()
        fun metaString(key: String): String? {
            val elem = meta?.get(key) ?: return null
            // Only JSON strings count. A number, boolean or null stored under the key reads as
            // absent.
            return if (elem is JsonPrimitive && elem.isString) elem.content else null
        }
        val displayName = metaString("name") ?: metaString("full_name") ?: email.substringBefore('@')
        return User(
            id = session?.user?.id.orEmpty(),
            name = displayName,
            avatarUrl = metaString("avatar_url") ?: metaString("picture"),
            phone = metaString("phone"),
            city = metaString("city")
        )
    }

    /**
     * Two-table write. `profiles` takes name + avatar_url (public).
     * `user_settings` takes phone + city (private). Keys are whitelisted
     * against the two known column sets; any other key fails the call.
     */
    open suspend fun updateProfile(updates: Map<String, String>): Boolean {
        val uid = currentUserId ?: return false
        val profileKeys = setOf("name", "avatar_url")
        val settingsKeys = setOf("phone", "city")

        val profileUpdates = updates.filterKeys { it in profileKeys }
        val settingsUpdates = updates.filterKeys { it in settingsKeys }
        // Unknown keys are checked before any write, so a rejected call changes nothing. For
        // example {"name":"A","role":"x"} writes neither table.
        val unknown = updates.keys - profileKeys - settingsKeys
        if (unknown.isNotEmpty()) {
            Log.w(TAG, "updateProfile rejected unknown keys: $unknown")
            _error.value = "حقول غير معروفة: $unknown"
            return false
        }

        return try {
            // profiles is written before user_settings. A failure in the profiles update skips the
            // settings write and the reload.
            if (profileUpdates.isNotEmpty()) {
                SupabaseProvider.postgrest["profiles"]
                    .update(profileUpdates) { filter { eq("id", uid) } }
            }
            if (settingsUpdates.isNotEmpty()) {
                // Upsert by hand: if user_settings doesn't exist yet,
                // PostgREST UPDATE no-ops; we need a row to land.
                upsertPrivateSettings(
                    userId = uid,
                    phone = settingsUpdates["phone"] ?: _currentUser.value?.phone.orEmpty(),
                    city = settingsUpdates["city"] ?: _currentUser.value?.city.orEmpty()
                )
            }
            loadProfile(uid)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "updateProfile failed for ${redactUuid(uid)}: ${t.message?.take(120)}")
            _error.value = t.message
            false
        }
    }

    private suspend fun upsertPrivateSettings(userId: String, phone: String, city: String) {
        try {
            val payload = buildJsonObject {
                put("user_id", userId)
                put("phone", phone)
                put("city", city)
            }
            // The conflict target user_id keeps a single user_settings row per user and updates it
            // in place.
            SupabaseProvider.postgrest["user_settings"]
                .upsert(listOf(payload)) {
                    onConflict = "user_id"
                }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrow cancellation, same as `loadProfile`.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "upsertPrivateSettings failed: ${t.message?.take(120)}")
        }
    }

    /**
     * Persists the three consent timestamps + version tags to
     * `user_settings`, then reloads the profile.
     *
     * Returns true on success, false when there is no session or the
     * write failed.
     */
    open suspend fun recordConsent(
        termsVersion: String,
        privacyVersion: String,
        nowIsoTimestamp: String
    ): Boolean {
        val uid = currentUserId ?: return false
        return try {
            val payload = buildJsonObject {
                put("user_id", uid)
                put("terms_accepted_at", nowIsoTimestamp)
                put("privacy_accepted_at", nowIsoTimestamp)
                put("age_confirmed_at", nowIsoTimestamp)
                put("terms_version", termsVersion)
                put("privacy_version", privacyVersion)
            }
            // This uses the same conflict target as upsertPrivateSettings, so consent columns land
            // on the same per-user row.
            SupabaseProvider.postgrest["user_settings"]
                .upsert(listOf(payload)) { onConflict = "user_id" }
            // Pull back the canonical row so `_currentUser.value` reflects
            // server-side state.
            loadProfile(uid)
            true
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "recordConsent failed for ${redactUuid(uid)}: ${t.message?.take(120)}")
            false
        }
    }

    /**
     * Wipes LOCAL session state first, then asks the server to invalidate.
     * Order matters: no stale token stays on disk even if the server
     * signOut throws. Both steps catch Throwable so a failure never
     * crashes logout.
     */
    open suspend fun logout() {
        // The in-memory user is cleared before any suspending call, so observers drop the user
        // right away.
        _currentUser.value = null
        _error.value = null

        // Local wipe runs FIRST.
        try {
            SupabaseProvider.clearLocalSession(context.applicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "logout: local session wipe failed: ${t.message?.take(80)}")
        }

        // Best-effort server-side invalidation; the local wipe already
        // happened.
        try {
            // signOut runs after the local wipe, so a server or network failure here cannot leave
            // a token on disk.
            auth.signOut()
        } catch (t: Throwable) {
            // Expected: network failure during signOut (offline user
            // logging out is common). Logged but not escalated.
            Log.w(TAG, "logout: server signOut failed (continuing): ${t.message?.take(80)}")
        }
    }

    /**
     * Email a password-reset link. The actual delivery is handled by
     * Supabase. Rate-limited per email.
     */
    open suspend fun requestPasswordReset(email: String): Boolean {
        if (rateLimiter.isBlocked(RateLimiter.Action.PASSWORD_RESET, email)) {
            _error.value = blockingMessage(RateLimiter.Action.PASSWORD_RESET, email)
            return false
        }

        _isLoading.value = true
        _error.value = null
        return try {
            // The reset link redirects to this app deep link, which the login callback handles.
            auth.resetPasswordForEmail(email, "sellavel://login-callback")
            rateLimiter.clear(RateLimiter.Action.PASSWORD_RESET, email)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            _error.value = t.message ?: "فشل إرسال رابط إعادة التعيين"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Writes a new password for the currently authenticated session.
     */
    open suspend fun updatePassword(newPassword: String): Boolean {
        _isLoading.value = true
        _error.value = null
        return try {
            auth.updateUser { password = newPassword }
            // Best-effort sync of the profile.
            currentUserId?.let { loadProfile(it) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            _error.value = t.message ?: "فشل تحديث كلمة المرور"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /** Clears the current error message. */
    fun clearError() {
        _error.value = null
    }

    /**
     * Renders a localized cooldown countdown using
     * `R.plurals.rate_limit_error`, at least one minute.
     */
    private fun blockingMessage(action: RateLimiter.Action, identifier: String): String {
        val remainingMs = rateLimiter.remainingMs(action, identifier)
        // Integer division rounds down, then the result is raised to at least 1. For example,
        // 30_000 ms shows 1, 90_000 ms shows 1 and 179_999 ms shows 2. The value both picks the
        // plural form and fills the count placeholder.
        val minutes = (remainingMs / 60_000L).toInt().coerceAtLeast(1)
        return context.resources.getQuantityString(
            R.plurals.rate_limit_error,
            minutes,
            action.friendlyName,
            minutes
        )
    }

    /**
     * isTestAccountCombo and the redaction helpers are internal so they can be called without an
     * instance. The credentials themselves stay private.
     */
    companion object {
        /**
         * Developer test-account credentials.
         *
         * `login()` takes the test-account path only for the exact
         * combination of [TEST_ACCOUNT_PASSWORD] with either
         * [TEST_ACCOUNT_LOCAL] or [TEST_ACCOUNT_EMAIL]. Anything else
         * falls through to the normal rate-limited sign-in path. The password comes from the
         * build's configuration, not the source; a build that sets none has no test account.
         */
        private const val TEST_ACCOUNT_EMAIL = "tester@demo-shop.example"
        private const val TEST_ACCOUNT_LOCAL = "tester"
        private const val TEST_ACCOUNT_PASSWORD = BuildConfig.TEST_ACCOUNT_PASSWORD
        private const val TEST_ACCOUNT_PROFILE_NAME = "Demo Account"
        private const val TEST_ACCOUNT_PROFILE_PHONE = "+49 30 00000000"
        private const val TEST_ACCOUNT_PROFILE_CITY = "Berlin"
        private const val TEST_ACCOUNT_PROFILE_AVATAR = "https://robohash.org/tester@demo-shop.example"

        private const val TAG = "AuthRepository"

        /**
         * True for the test-account password combined with either the
         * short or the full test email (trimmed, case-insensitive).
         */
        internal fun isTestAccountCombo(email: String, password: String): Boolean {
            if (TEST_ACCOUNT_PASSWORD.isEmpty() || password != TEST_ACCOUNT_PASSWORD) return false
            val e = email.trim().lowercase()
            // The password must match exactly and is not trimmed. The email is trimmed and
            // lowercased, so " Tester " matches. TEST_ACCOUNT_EMAIL and TEST_ACCOUNT_LOCAL must
            // stay lowercase, or they can never match.
            return e == TEST_ACCOUNT_LOCAL || e == TEST_ACCOUNT_EMAIL
        }

        /**
         * PII redaction for log lines. Each helper keeps a short prefix
         * for cross-line correlation and hides the rest:
         *
         *   - `redactEmail("a.b@c.de")` → `"a.@…"`.
         *   - `redactUuid("7f1a2b3c4d...")` → `"7f1a2b3c…"`.
         */
        internal fun redactEmail(email: String): String {
            // Emails of two characters or fewer are hidden completely, because a two-character
            // prefix would reveal the whole address.
            if (email.length <= 2) return "<redacted-email>"
            return email.take(2) + "@…"
        }

        /**
         * UUIDs of eight characters or fewer are hidden completely. Longer ones keep the first
         * eight, for example "7f1a2b3c…".
         */
        internal fun redactUuid(uuid: String): String =
            if (uuid.length <= 8) "<redacted-uuid>" else uuid.take(8) + "…"
    }
}
