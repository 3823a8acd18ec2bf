package com.sellavel.app.translation

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Orchestrates ML Kit Language ID + on-demand Translation, with an in-memory
 * cache so repeated translations of the same field reuse the earlier result.
 *
 * The cache lives in the translator instance and is not persisted.
 *
 *  Cache key shape: "{fieldKey}|{sourceLang}→{targetLang}|{textHash}".
 *  Stored as ConcurrentHashMap so the call sites can come from any coroutine.
 *
 * Status reporting is push-based: callers pass a status lambda that receives
 * each step of the translation.
 */
class ListingTranslator(context: Context) {

    /** What the UI should show for this particular field right now. */
    sealed class Status {
        data object Detecting : Status()
        data class Downloading(val source: String, val target: String) : Status()
        data class Translating(val source: String, val target: String) : Status()
        /** Successful translation, with both the result and the source/target codes. */
        data class Translated(val text: String, val source: String, val target: String) : Status()
        /** Source == target already (or empty text). No translation needed. */
        data object SameLanguageOrEmpty : Status()
        /** Translation not possible or failed — fall back to the original text. */
        data class Failed(val original: String) : Status()
    }

    /** Result bucket returned to the (suspend) caller for inline rendering. */
    data class TranslationOutcome(
        val useOriginal: Boolean,
        val text: String
    )

    /**
     * The client is created only once the first text arrives without a usable source tag.
     */
    private val languageIdentifier: LanguageIdentifier by lazy {
        LanguageIdentification.getClient()
    }

    /**
     * Keyed by pair, as in "ar→en", so every field in that direction shares one translator.
     */
    private val translators = ConcurrentHashMap<String, Translator>()
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Translate [text] from [sourceTag] (BCP-47) into [targetTag].
     *
     * If [sourceTag] is null or not a plausible tag we run on-device Language
     * Identification first. If translation isn't possible (source == target,
     * empty text, language unsupported, download or translation failed), the
     * outcome reports `useOriginal = true` and the caller should display the
     * original text.
     *
     * @param fieldKey   Stable per-field cache key.
     * @param text       The raw text to translate.
     * @param sourceTag  BCP-47 code of the text's language, if known.
     * @param targetTag  BCP-47 code of the language to translate into.
     * @param onStatus   Live status sink. MUST be safely callable from the
     *                   coroutine context the caller is in.
     */
    suspend fun translate(
        fieldKey: String,
        text: String,
        sourceTag: String?,
        targetTag: String,
        onStatus: (Status) -> Unit = {}
    ): TranslationOutcome {
        // Blank text is returned unchanged, whitespace included, without any detection.
        if (text.isBlank()) {
            onStatus(Status.SameLanguageOrEmpty)
            return TranslationOutcome(true, text)
        }
        if (targetTag.isBlank()) {
            // No target language known — caller should show the original.
            onStatus(Status.SameLanguageOrEmpty)
            return TranslationOutcome(true, text)
        }

        // A null or implausible tag falls through to on-device detection. If detection yields
        // nothing, the original text is returned.
        val source = sourceTag?.takeIf { looksLikeBcp47(it) }
            ?: run {
                onStatus(Status.Detecting)
                detectLanguageTag(text) ?: run {
                    onStatus(Status.SameLanguageOrEmpty)
                    return TranslationOutcome(true, text)
                }
            }

        // Only the case is ignored. "EN" matches "en", but "en-US" against "en" goes on to
        // translation.
        if (source.equals(targetTag, ignoreCase = true)) {
            onStatus(Status.SameLanguageOrEmpty)
            return TranslationOutcome(true, text)
        }

        // Map BCP-47 → ML Kit TranslateLanguage codes. Returns null for
        // languages ML Kit can't translate; caller falls back to original.
        val srcEnum = TranslateLanguage.fromLanguageTag(source)
        val tgtEnum = TranslateLanguage.fromLanguageTag(targetTag)
        if (srcEnum == null || tgtEnum == null) {
            onStatus(Status.Failed(text))
            return TranslationOutcome(true, text)
        }

        // For example, fieldKey "title", ar into en gives "title|ar→en|" plus the text's hashCode.
        // The source is used as given or detected, so its case is part of the key.
        val cacheKey = "$fieldKey|$source→$targetTag|${text.hashCode()}"
        cache[cacheKey]?.let { cached ->
            onStatus(Status.Translated(cached, source, targetTag))
            return TranslationOutcome(false, cached)
        }

        // Build (or reuse) the translator for this language pair.
        return try {
            val translator = getOrCreateTranslator(source, targetTag)
            // This is reported on every uncached call, even when the model is already on the
            // device and downloadModelIfNeeded completes without fetching.
            onStatus(Status.Downloading(source, targetTag))
            downloadModel(translator)
            onStatus(Status.Translating(source, targetTag))
            val translated = runTranslate(translator, text)

            cache[cacheKey] = translated
            // Light cap so a long session doesn't balloon memory.
            if (cache.size > MAX_CACHE_ENTRIES) {
                // ConcurrentHashMap keys have no insertion order, so this evicts one arbitrary
                // entry rather than the oldest. Concurrent inserts can briefly push the size past
                // the cap.
                cache.remove(cache.keys.first())
            }
            onStatus(Status.Translated(translated, source, targetTag))
            TranslationOutcome(false, translated)
        } catch (e: Throwable) {
            // Cancellation must propagate.
            if (e is CancellationException) throw e
            // Failures are not cached, so the next call for the same field retries the download
            // and translation.
            Log.w(TAG, "Translation failed for $source→$targetTag: ${e.message}")
            onStatus(Status.Failed(text))
            TranslationOutcome(true, text)
        }
    }

    /** Reuse one translator per language pair. */
    private fun getOrCreateTranslator(sourceTag: String, targetTag: String): Translator {
        val key = "$sourceTag→$targetTag"
        translators[key]?.let { return it }
        // This is non-null here because translate returns early when either tag fails to map. Any
        // other caller without that check would throw.
        val srcEnum = TranslateLanguage.fromLanguageTag(sourceTag)!!
        val tgtEnum = TranslateLanguage.fromLanguageTag(targetTag)!!
        val t = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(srcEnum)
                .setTargetLanguage(tgtEnum)
                .build()
        )
        // Two calls can race to create the same pair's client: the first one stored is kept and the
        // other is closed.
        return translators.putIfAbsent(key, t)?.also { t.close() } ?: t
    }

    private suspend fun downloadModel(translator: Translator) {
        awaitTask(translator.downloadModelIfNeeded())
    }

    private suspend fun runTranslate(translator: Translator, text: String): String =
        awaitTask(translator.translate(text))

    private suspend fun detectLanguageTag(text: String): String? {
        return try {
            val results = awaitTask(languageIdentifier.identifyPossibleLanguages(text))
            val top = results.maxByOrNull { it.confidence }
            // The threshold is inclusive, so a top confidence of exactly 0.3 is accepted and 0.29
            // returns null.
            if (top != null && top.confidence >= CONFIDENCE_THRESHOLD) top.languageTag
            else null
        } catch (e: Exception) {
            Log.w(TAG, "Language identification failed: ${e.message}")
            null
        }
    }

    /** Suspends until the Play Services task completes. */
    private suspend fun <T> awaitTask(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { result -> if (cont.isActive) cont.resume(result) }
            task.addOnFailureListener { e -> if (cont.isActive) cont.resumeWithException(e) }
            // The Play Services task keeps running after cancellation. The isActive checks in both
            // listeners drop a late result instead of resuming a finished continuation.
            cont.invokeOnCancellation { }
        }

    /**
     * "zh-Hans" (7 chars) passes, while "zh-Hant-TW" (10) and "en_US" (underscore) fail and
     * trigger detection. isLetterOrDigit also admits non-ASCII letters.
     */
    private fun looksLikeBcp47(tag: String): Boolean {
        if (tag.isBlank()) return false
        // "en", "ar", "zh-Hans", "pt-BR" — short, alnum + dashes only.
        if (tag.length > 8) return false
        return tag.all { it.isLetterOrDigit() || it == '-' }
    }

    private companion object {
        private const val TAG = "ListingTranslator"
        // Minimum confidence for accepting a detected language; below it
        // the caller just displays the original.
        private const val CONFIDENCE_THRESHOLD = 0.3f
        private const val MAX_CACHE_ENTRIES = 512
    }
}
