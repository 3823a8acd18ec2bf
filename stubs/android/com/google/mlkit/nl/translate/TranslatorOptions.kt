// Stand-in for ML Kit translation (com.google.mlkit:translate), which no registry serves in a
// usable version: the source and target language of a translator.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(
    internal val sourceLanguage: String,
    internal val targetLanguage: String,
) {

    class Builder {
        private var sourceLanguage = ""
        private var targetLanguage = ""

        fun setSourceLanguage(sourceLanguage: String): Builder = apply { this.sourceLanguage = sourceLanguage }

        fun setTargetLanguage(targetLanguage: String): Builder = apply { this.targetLanguage = targetLanguage }

        fun build(): TranslatorOptions = TranslatorOptions(sourceLanguage, targetLanguage)
    }
}
