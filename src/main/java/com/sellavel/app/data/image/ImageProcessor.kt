package com.sellavel.app.data.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downscales user-picked images to a target long-edge resolution and
 * returns a JPEG byte array.
 *
 * Behavior:
 * - Output is JPEG-encoded at [jpegQuality] (default 80).
 * - Long edge is capped at [maxLongEdge] (default 1280px).
 * - The source is decoded via inJustDecodeBounds first so we never
 *   hold the full bitmap in memory just to probe its dimensions.
 * - All work runs on [ioDispatcher].
 */
class ImageProcessor(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
    private val jpegQuality: Int = DEFAULT_JPEG_QUALITY
) {

    init {
        // Both limits are checked once, at construction, so a bad value fails fast instead of
        // producing broken images later.
        require(maxLongEdge in 256..4096) { "maxLongEdge must be in [256, 4096] (got $maxLongEdge)" }
        require(jpegQuality in 1..100) { "jpegQuality must be in [1, 100] (got $jpegQuality)" }
    }

    /**
     * Resize [input] to fit a box of [maxLongEdge] on its longest side
     * and return JPEG-encoded bytes. Returns `null` when [input] can't
     * be opened or decoded.
     */
    suspend fun downscaleToJpeg(input: Uri, context: Context): ByteArray? = withContext(ioDispatcher) {
        // 1) Probe dimensions without allocating bitmap memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = context.contentResolver.openInputStream(input) ?: return@withContext null
        // With inJustDecodeBounds the decoder always returns null; only the bounds are filled in.
        boundsStream.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }

        val w = bounds.outWidth
        val h = bounds.outHeight
        // The decoder leaves width and height at -1 when it can't recognise the format, so this
        // catches undecodable input.
        if (w <= 0 || h <= 0) return@withContext null

        // 2) Pick the largest power-of-two sample size that still
        //    leaves the longest edge >= maxLongEdge. Using a sample
        //    size > 1 halves decoded dimensions on every step, which
        //    reduces peak memory for large photos.
        val longEdgeSrc = max(w, h)
        var sampleSize = 1
        // Doubling stops before the source long edge would fall below maxLongEdge, so the later
        // scale only ever shrinks. Example: 4000px source, cap 1280: 4000/2 = 2000 passes, 4000/4
        // = 1000 fails, so sampleSize is 2.
        while (longEdgeSrc / (sampleSize * 2) >= maxLongEdge) {
            sampleSize *= 2
        }

        // 3) Decode the actual bitmap at the reduced sample size.
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            // RGB_565 takes 2 bytes per pixel and has no alpha, which JPEG can't store anyway.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // A fresh stream is opened because the bounds pass consumed and closed the first one.
        val raw = context.contentResolver.openInputStream(input)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        } ?: return@withContext null

        // 4) Scale the decoded bitmap so the longest edge is
        //    [maxLongEdge]. Skip the scale step if the decoded bitmap
        //    is already no larger.
        val outBitmap = run {
            val longEdgeDecoded = max(raw.width, raw.height)
            if (longEdgeDecoded <= maxLongEdge) raw
            else {
                // Example: a 2000x1500 decode gives scale 0.64, so the output is 1280x960.
                val scale = maxLongEdge.toFloat() / longEdgeDecoded.toFloat()
                // Keeps a very thin image from rounding to a zero dimension, which
                // createScaledBitmap rejects.
                val newW = (raw.width * scale).toInt().coerceAtLeast(1)
                val newH = (raw.height * scale).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(raw, newW, newH, /* filter = */ true)
            }
        }

        // 5) Encode to JPEG, then recycle the scaled bitmap (if one was
        //    created) and the decoded `raw` bitmap.
        val out = ByteArrayOutputStream(64 * 1024)
        try {
            outBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
        } finally {
            // When no scaling happened outBitmap is raw, so the identity check stops it being
            // recycled twice.
            if (outBitmap !== raw) outBitmap.recycle()
            raw.recycle()
        }
        out.toByteArray()
    }

    companion object {
        /** Default long-edge cap (px). */
        const val DEFAULT_MAX_LONG_EDGE = 1280
        /** Default JPEG quality. */
        const val DEFAULT_JPEG_QUALITY = 80
    }
}
