package com.sellavel.app.ui.theme

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * The app-wide dark-mode switch. [state] is Compose state, so the theme recomposes when it
 * changes. The choice lives in the same preferences file and key as SettingsRepository's dark
 * mode ("al_souq_settings", "dark_mode").
 */
object DarkModeController {

    private const val PREFS_NAME = "al_souq_settings"
    private const val KEY_DARK_MODE = "dark_mode"

    private val _state = mutableStateOf(false)
    val state: State<Boolean> = _state

    /** Reads the stored choice; light mode until one is stored. */
    fun init(context: Context) {
        _state.value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DARK_MODE, false)
    }

    /** Stores the choice and applies it at once. */
    fun setDarkMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DARK_MODE, enabled)
            .apply()
        _state.value = enabled
    }
}
