package com.sellavel.app.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * The app language: "ar" (the default), "de" or "en". It is stored in SettingsRepository's
 * preferences file ("al_souq_settings") under "app_language". [current] is Compose state, so
 * composables that read it recompose when the language changes.
 */
object LocaleManager {

    private const val PREFS_NAME = "al_souq_settings"
    private const val KEY_LANGUAGE = "app_language"
    private const val DEFAULT_LANGUAGE = "ar"

    private val _current = mutableStateOf(DEFAULT_LANGUAGE)
    val current: State<String> = _current

    /** Reads the stored language. */
    fun init(context: Context) {
        _current.value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }

    /**
     * A context whose resources use the current language. setLocale also sets the layout
     * direction, so Arabic lays out right to left.
     */
    fun wrapContext(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(_current.value))
        return context.createConfigurationContext(config)
    }

    /**
     * Stores [code] and applies it. An activity passed as [context] is recreated, so its
     * resources are wrapped again with the new language.
     */
    fun setLanguage(context: Context, code: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, code)
            .apply()
        _current.value = code
        (context as? Activity)?.recreate()
    }
}
