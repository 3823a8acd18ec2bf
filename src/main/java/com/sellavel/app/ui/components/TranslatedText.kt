package com.sellavel.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.theme.LocaleManager

/**
 * [text] in the app language: the original at once, the translation once the container's one
 * ListingTranslator has it (or the original again when it cannot translate). [fieldKey] keys its
 * cache.
 */
@Composable
fun rememberTranslatedText(fieldKey: String, text: String): String {
    val translator = LocalAppContainer.current.listingTranslator
    val target = LocaleManager.current.value
    val shown = remember(fieldKey, text, target) { mutableStateOf(text) }
    LaunchedEffect(shown) { shown.value = translator.translate(fieldKey, text, null, target).text }
    return shown.value
}
