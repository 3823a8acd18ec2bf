/*
 * Checks that ImageProcessor.compress shrinks a large photo and keeps its shape: a 4000×2000 JPEG
 * made in memory is compressed, and the output is measured by decoding only its header.
 */
package com.sellavel.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the real codecs decode and encode
class ImageProcessorTest {

    @Test
    fun aWideImageIsScaledUntilBothEdgesFitTheirBounds() = runBlocking {
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()

        val out = ImageProcessor.compress(photo)
        // inJustDecodeBounds makes decodeByteArray fill outWidth and outHeight without allocating
        // any pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(out, 0, out.size, size)
        // Both edges scale by 0.72 (2880/4000 and 1440/2000), so the 2:1 ratio is kept.
        assertEquals(listOf(2880, 1440), listOf(size.outWidth, size.outHeight))
    }
}
