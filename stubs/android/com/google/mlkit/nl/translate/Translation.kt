// Stand-in for ML Kit translation (com.google.mlkit:translate), which no registry serves in a
// usable version: hands out a translator for a language pair.
package com.google.mlkit.nl.translate

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
