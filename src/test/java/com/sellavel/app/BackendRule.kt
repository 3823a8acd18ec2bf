package com.sellavel.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sellavel.app.data.remote.SupabaseProvider
import com.sellavel.app.di.AppContainer
import com.sellavel.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in for a test, on a fresh app whose Supabase client holds no session. */
class BackendRule : ExternalResource() {
    lateinit var backend: BackendStandIn
    val app: SellaVelApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.appContainer

    override fun before() {
        backend = BackendStandIn.start()
        // The Supabase client lives as long as the test JVM's sandbox; the previous test's session goes with its backend.
        runBlocking { SupabaseProvider.auth.clearSession() }
    }

    override fun after() = backend.close()

    /** Registers [email] through the app's AuthRepository and returns the new user's id, signed in. */
    fun register(name: String, email: String, password: String = "geheim123", city: String = "Berlin"): String = runBlocking {
        check(container.authRepository.register(name, email, password, "+49 30 1234", city)) { container.authRepository.error.value ?: "" }
        idle()
        container.authRepository.currentUserId!!
    }

    fun signIn(email: String, password: String = "geheim123") = runBlocking {
        check(container.authRepository.login(email, password)) { container.authRepository.error.value ?: "" }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
