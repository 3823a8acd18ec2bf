package com.sellavel.app.data.remote

import android.content.Context
import com.sellavel.app.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.json.Json

/**
 * Holds the one Supabase client of the process. [init] runs in Application.onCreate, before any
 * repository is built, because the repositories read [auth], [postgrest] and [storage] when they
 * are constructed.
 */
object SupabaseProvider {

    private const val SESSION_PREFS = "supabase_session"
    private const val SESSION_KEY = "session"

    private lateinit var client: SupabaseClient

    val auth: Auth get() = client.auth
    val postgrest: Postgrest get() = client.postgrest
    val storage: Storage get() = client.storage

    /**
     * Creates the client on the first call; later calls keep it. The session is kept in the app's
     * own "supabase_session" preferences file.
     */
    fun init(context: Context) {
        if (::client.isInitialized) return
        val appContext = context.applicationContext
        client = createSupabaseClient(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY) {
            install(Auth) {
                sessionManager = SharedPreferencesSessionManager(appContext)
                // Keeps the JVM build off java.util.prefs too. The app signs in without PKCE, so
                // no verifier needs to outlive the process.
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            install(Storage)
        }
    }

    /**
     * Removes the stored session only. The session in memory stays, so a following
     * `auth.signOut()` still reaches the server, and signOut then clears it.
     */
    fun clearLocalSession(context: Context) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(SESSION_KEY)
            .apply()
    }

    /**
     * Stores the session as JSON. encodeDefaults keeps expiresAt in the stored copy, so a restored
     * session keeps its real expiry instead of one counted from the moment it is read back.
     */
    private class SharedPreferencesSessionManager(context: Context) : SessionManager {

        private val prefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        private val json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

        override suspend fun saveSession(session: UserSession) {
            val stored = json.encodeToString(UserSession.serializer(), session)
            prefs.edit().putString(SESSION_KEY, stored).apply()
        }

        /** A stored copy that no longer decodes reads as no session. */
        override suspend fun loadSession(): UserSession? {
            val stored = prefs.getString(SESSION_KEY, null) ?: return null
            return runCatching { json.decodeFromString(UserSession.serializer(), stored) }
                .getOrNull()
        }

        override suspend fun deleteSession() {
            prefs.edit().remove(SESSION_KEY).apply()
        }
    }
}
