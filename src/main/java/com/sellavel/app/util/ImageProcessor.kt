package com.sellavel.app.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compress-on-the-way-in.
 *
 * Images are decoded, downscaled and re-encoded here before upload.
 *
 * Targets:
 *   - JPEG, quality 80
 *   - Resized to ≤1920 short edge / ≤2880 long edge
 *   - The EXIF orientation flag is used to rotate the bitmap correctly;
 *     EXIF is then implicitly stripped by re-encoding
 *
 * Output is a raw ByteArray of compressed JPEG.
 */
object ImageProcessor {

    const val MAX_SHORT_EDGE_PX = 1920
    const val MAX_LONG_EDGE_PX = 2880
    const val JPEG_QUALITY = 80

    /**
     * Decode [inputBytes], rotate per EXIF, fit within the size bounds, and
     * re-encode as JPEG quality 80. Runs on the IO dispatcher.
     *
     * If the input bytes can't be decoded as a bitmap, they are returned unchanged.
     */
    suspend fun compress(inputBytes: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // Bounds-only pass: it fills outWidth/outHeight without allocating pixels, so the sample
        // size can be chosen before the full decode.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, opts)
        // A zero or negative size here means the bytes are not a decodable image, so the input is
        // returned unchanged rather than throwing.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            // Couldn't decode bounds — pass through the raw bytes.
            return@withContext inputBytes
        }

        // Pick a power-of-two sample size that keeps the long edge at or above 3840
        // before we allocate the full-size bitmap.
        val sample = computeInSampleSize(opts.outWidth, opts.outHeight, 3840)
        // The same Options object is reused, so inJustDecodeBounds must be switched off or the
        // second decode yields no bitmap.
        opts.inSampleSize = sample
        opts.inJustDecodeBounds = false
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888

        val decoded = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, opts)
            ?: return@withContext inputBytes

        // EXIF is read from the original bytes because the decoded bitmap carries no metadata.
        val rotated = rotateByExifOrientation(decoded, inputBytes)
        val scaled = fitInsideBounds(rotated, MAX_SHORT_EDGE_PX, MAX_LONG_EDGE_PX)

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // Recycling happens only after compress has written the output. The identity checks skip a
        // bitmap that is the same object as a later one, so each is recycled once.
        if (scaled !== rotated) scaled.recycle()
        if (rotated !== decoded) rotated.recycle()
        decoded.recycle()
        return@withContext out.toByteArray()
    }

    /**
     * Convenience: read the bytes from a content URI, compress, return JPEG bytes.
     */
    suspend fun processUri(resolver: ContentResolver, uri: Uri): ByteArray {
        return withContext(Dispatchers.IO) {
            // A null stream from the resolver becomes an IllegalStateException carrying the URI.
            val input = resolver.openInputStream(uri)
                ?: error("Unable to open URI for image processing: $uri")
            // use closes the stream even if reading fails. The whole file is held in memory before
            // decoding.
            val raw = input.use { it.readBytes() }
            compress(raw)
        }
    }

    /** Largest power-of-two sample size that keeps the long edge ≥ [targetEdge]. */
    private fun computeInSampleSize(width: Int, height: Int, targetEdge: Int): Int {
        val long = maxOf(width, height)
        if (long <= targetEdge) return 1
        var sample = 1
        // Doubles while the halved long edge still reaches the target. Example: 8000x6000 gives
        // 8000/2 = 4000 ≥ 3840, so 2; then 8000/4 = 2000 stops, and the decode is 4000x3000.
        while (long / (sample * 2) >= targetEdge) sample *= 2
        return sample
    }

    private fun rotateByExifOrientation(src: Bitmap, rawBytes: ByteArray): Bitmap {
        val orientation = runCatching {
            ByteArrayInputStream(rawBytes).use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return src   // ORIENTATION_NORMAL / UNDEFINED / FLIP_* — safely skip
        }
        // For 90 and 270 the result has width and height swapped. filter = true smooths the
        // resampled pixels.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /** Scale down (preserving aspect) until both edges fit within bounds. */
    private fun fitInsideBounds(src: Bitmap, shortEdge: Int, longEdge: Int): Bitmap {
        val w = src.width
        val h = src.height
        val currentShort = minOf(w, h)
        val currentLong = maxOf(w, h)
        if (currentShort <= shortEdge && currentLong <= longEdge) return src

        // Example: 4000x3000 has short edge 3000 > 1920, so ratio 0.64 gives 2560x1920. 6000x1000
        // exceeds only the long bound, so ratio 0.48 gives 2880x480. For 4000x2000 the short edge's
        // 0.96 would leave the long edge at 3840, so the smaller ratio, 0.72, gives 2880x1440.
        val ratio = minOf(when {
            currentShort == minOf(w, h) && currentShort > shortEdge -> shortEdge.toFloat() / currentShort
            else -> longEdge.toFloat() / currentLong
        }, longEdge.toFloat() / currentLong)
        // Truncation can reach 0 on very thin images, and createScaledBitmap rejects zero sizes.
        val newW = (w * ratio).toInt().coerceAtLeast(1)
        val newH = (h * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, newW, newH, true)
    }
}
