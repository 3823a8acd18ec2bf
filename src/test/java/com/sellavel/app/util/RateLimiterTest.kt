/*
 * Checks that RateLimiter allows an action's maxAttempts attempts and blocks on the next one. The
 * block applies only to that action and identifier pair, reports a remaining time close to the
 * full block duration, and is lifted by clear.
 */
package com.sellavel.app.util

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RateLimiterTest {

    private val limiter = RateLimiter(ApplicationProvider.getApplicationContext())

    @Test
    fun theAttemptPastTheLimitBlocksThatIdentifierAlone() {
        val login = RateLimiter.Action.LOGIN
        // recordAttempt returns true only for the attempt that exceeds the limit, so none of the
        // first maxAttempts calls blocks.
        repeat(login.maxAttempts) { assertFalse(limiter.recordAttempt(login, "a@x.de")) }
        assertFalse(limiter.isBlocked(login, "a@x.de"))

        assertTrue(limiter.recordAttempt(login, "a@x.de"))
        assertTrue(limiter.isBlocked(login, "a@x.de"))
        assertFalse(limiter.isBlocked(login, "b@x.de"))
        assertFalse(limiter.isBlocked(RateLimiter.Action.SIGNUP, "a@x.de"))
        val remaining = limiter.remainingMs(login, "a@x.de")
        // The 5-second margin covers the time that passes between recordAttempt and remainingMs.
        assertTrue(remaining in (login.blockDurationMs - 5_000)..login.blockDurationMs)

        limiter.clear(login, "a@x.de")
        assertFalse(limiter.isBlocked(login, "a@x.de"))
        assertEquals(0L, limiter.remainingMs(login, "a@x.de"))
    }
}
