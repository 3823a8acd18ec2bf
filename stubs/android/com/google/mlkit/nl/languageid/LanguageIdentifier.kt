// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which no registry
// serves in a usable version: tells the language from the text's own letters. Arabic script is
// "ar"; Latin script is "de" when it has German letters (ä ö ü ß) or common German words, else
// "en"; letters of any other script, or no letters at all, are "und". Each language's confidence
// is its share of the text's letters.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LanguageIdentifier internal constructor() {

    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> {
        var arabic = 0
        var latin = 0
        var other = 0
        text.codePoints().forEach { cp ->
            if (Character.isLetter(cp)) {
                when (Character.UnicodeScript.of(cp)) {
                    Character.UnicodeScript.ARABIC -> arabic++
                    Character.UnicodeScript.LATIN -> latin++
                    else -> other++
                }
            }
        }
        val letters = arabic + latin + other
        if (letters == 0) return Tasks.forResult(listOf(IdentifiedLanguage(UNDETERMINED, 1f)))

        val results = mutableListOf<IdentifiedLanguage>()
        if (arabic > 0) results += IdentifiedLanguage("ar", arabic.toFloat() / letters)
        if (latin > 0) results += IdentifiedLanguage(if (looksGerman(text)) "de" else "en", latin.toFloat() / letters)
        if (other > 0) results += IdentifiedLanguage(UNDETERMINED, other.toFloat() / letters)
        return Tasks.forResult(results.sortedByDescending { it.confidence })
    }

    private fun looksGerman(text: String): Boolean {
        val lower = text.lowercase()
        if (lower.any { it in GERMAN_LETTERS }) return true
        return lower.split(Regex("[^\\p{L}]+")).any { it in GERMAN_WORDS }
    }

    private companion object {
        const val UNDETERMINED = "und"
        const val GERMAN_LETTERS = "äöüß"

        /** Frequent German words that are not also English words. */
        val GERMAN_WORDS = setOf(
            "der", "das", "und", "ist", "nicht", "mit", "ein", "eine", "einen", "ich", "sie",
            "auf", "sehr", "auch", "oder", "noch", "bei", "zum", "zur", "dem", "sind", "wird",
            "kein", "keine", "mein", "neu", "wie", "nur", "zu", "von", "aus",
        )
    }
}
