package com.sellavel.app.util

/**
 * Detects an image type from the file's first bytes, so an upload is labelled by what it is
 * rather than by what the picker claims. For example, bytes starting FF D8 FF give "image/jpeg",
 * and a text file gives null.
 */
object ImageMimeValidator {

    private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** The MIME type of a JPEG, PNG, GIF, WebP or HEIC/HEIF image, or null for anything else. */
    fun detect(bytes: ByteArray): String? = when {
        bytes.hasAt(0, JPEG) -> "image/jpeg"
        bytes.hasAt(0, PNG) -> "image/png"
        bytes.hasAt(0, "GIF87a") || bytes.hasAt(0, "GIF89a") -> "image/gif"
        // RIFF container: "RIFF", a four-byte size, then "WEBP".
        bytes.hasAt(0, "RIFF") && bytes.hasAt(8, "WEBP") -> "image/webp"
        // ISO base media file: a four-byte box size, "ftyp", then the major brand.
        bytes.hasAt(4, "ftyp") -> when {
            listOf("heic", "heix", "hevc", "hevx").any { bytes.hasAt(8, it) } -> "image/heic"
            listOf("mif1", "msf1").any { bytes.hasAt(8, it) } -> "image/heif"
            else -> null
        }
        else -> null
    }

    private fun ByteArray.hasAt(offset: Int, ascii: String): Boolean =
        hasAt(offset, ascii.toByteArray(Charsets.US_ASCII))

    private fun ByteArray.hasAt(offset: Int, signature: ByteArray): Boolean =
        size >= offset + signature.size &&
            signature.indices.all { this[offset + it] == signature[it] }
}
