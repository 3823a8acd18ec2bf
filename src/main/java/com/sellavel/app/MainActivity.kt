package com.sellavel.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import com.sellavel.app.ads.InterstitialAdManager
import com.sellavel.app.consent.ConsentManager
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.theme.SellaVelTheme
import com.sellavel.app.ui.theme.DarkModeController
import com.sellavel.app.ui.theme.LocaleManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {

    // Exposed as a StateFlow so Compose can observe intents delivered to the activity.
    private val _latestIntent = MutableStateFlow<Intent?>(null)
    val latestIntentFlow: StateFlow<Intent?> = _latestIntent.asStateFlow()

    /**
     * Every resource lookup in this activity goes through the context wrapped here, so the locale
     * it applies must be set before attach.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Capture the launch intent before setContent; as in onNewIntent, the activity keeps the sanitized copy.
        _latestIntent.value = sanitizeDeepLinkIntent(intent).also { setIntent(it) }
        // Edge-to-edge with fixed light/dark scrims for both the status bar and
        // the navigation bar.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.auto(
                lightScrim = AL_SOUQ_LIGHT_SURFACE,
                darkScrim  = AL_SOUQ_DARK_SURFACE,
            ),
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = AL_SOUQ_LIGHT_SURFACE,
                darkScrim  = AL_SOUQ_DARK_SURFACE,
            ),
        )
        // ── Google UMP + Interstitial pre-load (chained) ─────────────────────
        // Consent is gathered first, then the interstitial is pre-loaded from
        // the same callback. show() still checks `canRequestAds` before
        // displaying anything.
        val settings = (application as SellaVelApplication).appContainer.settingsRepository
        // The preload lambda runs only when gatherConsent invokes it, so no ad is requested before
        // the consent flow reports back.
        ConsentManager.gatherConsent(this, settings) {
            InterstitialAdManager.preload(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        }
        // ── Compose mount ────────────────────────────────────────────────────
        // The CompositionLocalProvider below injects the AppContainer as
        // a CompositionLocal so any composable in the tree can grab it via
        // `LocalAppContainer.current`.
        setContent {
            SellaVelTheme(DarkModeController.state.value) {
                val container = (application as SellaVelApplication).appContainer
                CompositionLocalProvider(LocalAppContainer provides container) {
                    SellaVelApp()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Update the activity's intent so deep-link parsers see the new URI.
        val sanitized = sanitizeDeepLinkIntent(intent)
        // Later getIntent() calls return the sanitized copy, never the raw URI.
        setIntent(sanitized)
        // Emit into the StateFlow so Compose observers react to the new intent.
        _latestIntent.value = sanitized
    }

    /**
     * Only `sellavel://login-callback` VIEW intents are passed through unchanged.
     * Every other inbound VIEW URI is logged (debug builds only) and its data
     * is cleared.
     */
    private fun sanitizeDeepLinkIntent(raw: Intent): Intent {
        // Non-VIEW intents and VIEW intents without data are returned as they came in.
        if (raw.action != Intent.ACTION_VIEW) return raw
        val incoming = raw.data ?: return raw
        if (incoming.scheme == "sellavel" && incoming.host == "login-callback") return raw
        if (BuildConfig.DEBUG) {
            Log.w(
                "SellaVel/DeepLink",
                "Rejected deep-link: scheme=${incoming.scheme} host=${incoming.host} — expected sellavel://login-callback",
            )
        }
        // Return a copy of the intent with the data URI removed.
        return Intent(raw).apply { data = null }
    }

    /**
     * Clears the data URI from both the Activity-level intent and the
     * Compose-facing StateFlow so the recovery deep link is not handled again.
     */
    fun clearRecoveryMarker() {
        // A new Intent instance is assigned, so the StateFlow sees a new value and emits it.
        intent = Intent(intent).apply { data = null }
        _latestIntent.value = intent
    }

    companion object {
        /**
         * Light-mode "app surface". Hard-coded as `Int` because
         * [enableEdgeToEdge] takes Android color ints, not Compose Color objects.
         */
        private val AL_SOUQ_LIGHT_SURFACE: Int = 0xFFFFFFFF.toInt()
        /**
         * Dark-mode "app surface", `#1A1C18`.
         */
        private val AL_SOUQ_DARK_SURFACE: Int = Color.parseColor("#1A1C18")
    }
}
