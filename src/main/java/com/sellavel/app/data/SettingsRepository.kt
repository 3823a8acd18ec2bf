package com.sellavel.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsRepository(context: Context) {

    private val prefs = context.getSharedPreferences("al_souq_settings", Context.MODE_PRIVATE)

    private val _isDarkMode = MutableStateFlow(prefs.getBoolean("dark_mode", false))
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    private val _notificationsEnabled = MutableStateFlow(prefs.getBoolean("notifications", true))
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    // ISO-8601 instant the notifications consent was recorded; `null` until
    // it has been stamped.
    private val _pushConsentAt = MutableStateFlow(prefs.getString("push_consent_at", null))
    val pushConsentAt: StateFlow<String?> = _pushConsentAt.asStateFlow()

    // Ad-personalization consent decision; `null` means no decision has
    // been recorded yet.
    private val _adPersonalization = MutableStateFlow<Boolean?>(
        if (prefs.contains("ad_personalization_consent")) {
            // The contains() check keeps "never recorded" (null) apart from an explicit false. The
            // false default is never used, because the key is known to exist.
            prefs.getBoolean("ad_personalization_consent", false)
        } else null
    )
    val adPersonalization: StateFlow<Boolean?> = _adPersonalization.asStateFlow()

    // ISO-8601 instant the ad-personalization consent was last set, for
    // parity with `pushConsentAt`.
    private val _adConsentAt = MutableStateFlow<String?>(prefs.getString("ad_consent_at", null))
    val adConsentAt: StateFlow<String?> = _adConsentAt.asStateFlow()

    private val _termsAccepted = MutableStateFlow(prefs.getBoolean("terms_accepted", false))
    val termsAccepted: StateFlow<Boolean> = _termsAccepted.asStateFlow()

    private val _privacyAccepted = MutableStateFlow(prefs.getBoolean("privacy_accepted", false))
    val privacyAccepted: StateFlow<Boolean> = _privacyAccepted.asStateFlow()

    private val _ageConfirmed = MutableStateFlow(prefs.getBoolean("age_confirmed", false))
    val ageConfirmed: StateFlow<Boolean> = _ageConfirmed.asStateFlow()

    /**
     * A missing or blank stored value becomes "". For example, "  " gives "", which never equals a
     * CURRENT_* version and so forces re-consent.
     */
    val termsVersion: String get() = prefs.getString("terms_version", "")?.ifBlank { null } ?: ""
    val privacyVersion: String get() = prefs.getString("privacy_version", "")?.ifBlank { null } ?: ""

    // Bump CURRENT_TERMS_VERSION / CURRENT_PRIVACY_VERSION whenever published text changes.
    val needsReConsent: Boolean get() =
        !_termsAccepted.value || !_privacyAccepted.value || !_ageConfirmed.value ||
        termsVersion != CURRENT_TERMS_VERSION ||
        privacyVersion != CURRENT_PRIVACY_VERSION

    fun setDarkMode(enabled: Boolean) {
        prefs.edit().putBoolean("dark_mode", enabled).apply()
        _isDarkMode.value = enabled
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notifications", enabled).apply()
        _notificationsEnabled.value = enabled
        // Turning notifications off keeps the previous push_consent_at stamp. Each time they are
        // turned on, the stamp is overwritten.
        if (enabled) {
            // Stamp the consent time whenever notifications are turned on.
            val now = Instant.now().toString()
            prefs.edit().putString("push_consent_at", now).apply()
            _pushConsentAt.value = now
        }
    }

    /**
     * Store the user's ad-personalization consent decision, stamping the
     * current instant for parity with [pushConsentAt].
     */
    fun setAdPersonalization(accepted: Boolean) {
        // Both keys go in one edit, so the decision and its timestamp are applied together. One
        // instant serves prefs and the flow, so the stamp reads the same after a restart.
        val now = Instant.now().toString()
        prefs.edit()
            .putBoolean("ad_personalization_consent", accepted)
            .putString("ad_consent_at", now)
            .apply()
        _adPersonalization.value = accepted
        _adConsentAt.value = now
    }

    /**
     * If `push_consent_at` is unset, stamp it with the current instant.
     */
    fun ensurePushConsentStampedIfDefault() {
        // Checks prefs rather than the flow, so a stamp written earlier is never overwritten.
        if (prefs.getString("push_consent_at", null) == null) {
            val now = Instant.now().toString()
            prefs.edit().putString("push_consent_at", now).apply()
            _pushConsentAt.value = now
        }
    }

    fun recordConsent(
        termsAccepted: Boolean,
        privacyAccepted: Boolean,
        ageConfirmed: Boolean,
        termsVersion: String = CURRENT_TERMS_VERSION,
        privacyVersion: String = CURRENT_PRIVACY_VERSION,
    ) {
        // The versions are written only to prefs. termsVersion and privacyVersion read prefs on
        // every access, and apply() updates the in-memory prefs immediately, so needsReConsent
        // sees the new values at once.
        prefs.edit()
            .putBoolean("terms_accepted", termsAccepted)
            .putBoolean("privacy_accepted", privacyAccepted)
            .putBoolean("age_confirmed", ageConfirmed)
            .putString("terms_version", termsVersion)
            .putString("privacy_version", privacyVersion)
            .apply()
        _termsAccepted.value = termsAccepted
        _privacyAccepted.value = privacyAccepted
        _ageConfirmed.value = ageConfirmed
    }

    companion object {
        const val CURRENT_TERMS_VERSION = "v1.0"
        const val CURRENT_PRIVACY_VERSION = "v1.0"
    }
}
