package com.sellavel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel(
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow running for 5 s after the last collector
     * leaves, so a rotation does not restart it. The value is false until the first emission.
     */
    val isDarkMode = settingsRepository.isDarkMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * No local state changes here. isDarkMode updates only when the repository flow emits the new
     * value.
     */
    fun setDarkMode(enabled: Boolean) {
        settingsRepository.setDarkMode(enabled)
    }

    /**
     * Reads true until the repository emits, so the UI may briefly show notifications as enabled.
     */
    val notificationsEnabled = settingsRepository.notificationsEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    fun setNotificationsEnabled(enabled: Boolean) {
        settingsRepository.setNotificationsEnabled(enabled)
    }

    /** Push-consent timestamp. Null until the repository emits one. */
    val pushConsentAt: StateFlow<String?> = settingsRepository.pushConsentAt
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The user's ad-personalization stance, shown in Settings → "الإعلانات المخصصة".
     * Null until the repository emits a value.
     */
    val adPersonalization: StateFlow<Boolean?> = settingsRepository.adPersonalization
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** When the adPersonalization stance was recorded. */
    val adConsentAt: StateFlow<String?> = settingsRepository.adConsentAt
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Records the ad-personalization stance from Settings → "الإعلانات المخصصة". */
    fun setAdPersonalization(accepted: Boolean) {
        settingsRepository.setAdPersonalization(accepted)
    }

    /** Delegates to SettingsRepository's consent stamp helper. */
    fun ensurePushConsentStampedIfDefault() {
        settingsRepository.ensurePushConsentStampedIfDefault()
    }
}
