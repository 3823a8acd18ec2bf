// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which no registry
// serves in a usable version: hands out the on-device identifier.
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    @JvmStatic
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
