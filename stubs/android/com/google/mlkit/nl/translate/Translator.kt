// Stand-in for ML Kit translation (com.google.mlkit:translate), which no registry serves in a
// usable version: a translator whose model is not on the device and cannot be downloaded, as on a
// device without network. Downloading and translating both fail with an IOException, so callers
// fall back to the original text.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class Translator internal constructor(private val options: TranslatorOptions) {

    fun downloadModelIfNeeded(): Task<Void> = Tasks.forException(modelUnavailable())

    fun translate(text: String): Task<String> = Tasks.forException(modelUnavailable())

    /** No model is ever loaded here, so there is nothing to release. */
    fun close() {}

    private fun modelUnavailable() = IOException(
        "Translation model ${options.sourceLanguage}→${options.targetLanguage} is not on the device " +
            "and can't be downloaded without network access"
    )
}
