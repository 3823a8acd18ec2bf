// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which no registry
// serves in a usable version: one possible language of a text, as a BCP-47 tag and a confidence.
package com.google.mlkit.nl.languageid

class IdentifiedLanguage(val languageTag: String, val confidence: Float)
