package com.sellavel.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Reads picked images through the ContentResolver. Each helper returns a usable value instead of
 * throwing, so a caller can go on with the other images.
 */
object UriUtils {

    /** The whole content behind [uri], or null when it cannot be opened or read. */
    fun uriToByteArray(context: Context, uri: Uri): ByteArray? =
        try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }

    /**
     * The provider's display name, else the last path segment, else a time-stamped name. It
     * becomes part of the storage path.
     */
    fun getFileName(context: Context, uri: Uri): String {
        val displayName = try {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        return displayName?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}.jpg"
    }

    /** The type the provider reports for [uri], or "image/jpeg" when it reports none. */
    fun getMimeType(context: Context, uri: Uri): String =
        context.contentResolver.getType(uri) ?: "image/jpeg"
}
