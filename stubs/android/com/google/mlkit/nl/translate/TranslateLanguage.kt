// Stand-in for ML Kit translation (com.google.mlkit:translate), which no registry serves in a
// usable version: maps a BCP-47 tag to a translation language code, for the app's languages
// (Arabic, English, German); any other language is unsupported (null).
package com.google.mlkit.nl.translate

object TranslateLanguage {
    private val SUPPORTED = setOf("ar", "en", "de")

    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? =
        languageTag.substringBefore('-').lowercase().takeIf { it in SUPPORTED }
}
