/*
 * Checks TimeUtils.getRelativeTime against the Arabic texts of the default resources and the
 * English texts under the "en" qualifier. Each case feeds it a timestamp a fixed number of seconds
 * before now, including one written without a zone.
 */
package com.sellavel.app.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TimeUtilsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Instant.toString gives ISO-8601 text in UTC ending in Z. The second test departs from
     * exactly this form.
     */
    private fun ago(seconds: Long) = Instant.now().minusSeconds(seconds).toString()

    @Test
    fun eachAgeFallsInItsArabicForm() {
        // A missing timestamp counts as "now".
        assertEquals("الآن", TimeUtils.getRelativeTime(context, null))
        assertEquals("منذ دقيقة", TimeUtils.getRelativeTime(context, ago(90)))
        // The extra ten seconds keep each age clear of a bucket boundary, so the time the call
        // itself takes cannot change the expected text.
        assertEquals("منذ ٥ دقائق", TimeUtils.getRelativeTime(context, ago(5 * 60 + 10)))
        assertEquals("منذ ٢٥ دقيقة", TimeUtils.getRelativeTime(context, ago(25 * 60 + 10)))
        assertEquals("منذ ساعتين", TimeUtils.getRelativeTime(context, ago(2 * 3600 + 60)))
        assertEquals("أمس", TimeUtils.getRelativeTime(context, ago(30 * 3600)))
    }

    @Test
    fun aTimestampWithoutZoneAndWithASpaceIsReadAsUtc() {
        // Formatted at UTC with a space instead of "T" and no offset. At 3 h 1 min old, it must
        // give the same text as time_hours_few with 3.
        val plain = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(Instant.now().minusSeconds(3 * 3600 + 60).atOffset(ZoneOffset.UTC))
        assertEquals(context.getString(com.sellavel.app.R.string.time_hours_few, 3), TimeUtils.getRelativeTime(context, plain))
    }

    @Test
    @Config(qualifiers = "en")
    fun englishTextsComeFromValuesEn() {
        assertEquals("1 minute ago", TimeUtils.getRelativeTime(context, ago(90)))
    }
}
