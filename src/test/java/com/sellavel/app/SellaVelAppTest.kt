/*
 * Starts MainActivity with no prepared state through createAndroidComposeRule and checks what a
 * first launch does. One test steps through the three onboarding pages and checks that finishing
 * stores the flag and leaves a screen without the bottom bar. The other idles the main looper,
 * then reads the consent state, the ad personalization setting and the interstitial's log lines.
 */
package com.sellavel.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SellaVelAppTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = composeRule.activity.getString(id)

    @Test
    fun aFreshInstallOpensOnOnboardingAndFinishingItLandsOnLoginWithTheFlagStored() {
        composeRule.onNodeWithText(text(R.string.onboarding_title_1)).assertIsDisplayed()
        // Two presses of next move from the first page to the third.
        repeat(2) { composeRule.onNodeWithText(text(R.string.onboarding_next)).performClick() }
        composeRule.onNodeWithText(text(R.string.onboarding_title_3)).assertIsDisplayed()
        composeRule.onNodeWithText(text(R.string.onboarding_start)).performClick()

        // Login has no screen yet; its route has no bottom bar, unlike Home.
        composeRule.onNodeWithText(text(R.string.onboarding_title_3)).assertDoesNotExist()
        // Home shows nav_home in its bottom bar, so its absence rules Home out.
        composeRule.onNodeWithText(text(R.string.nav_home)).assertDoesNotExist()
        // The same file and key that the other tests set before launching.
        val prefs = composeRule.activity.getSharedPreferences("al_souq", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("has_seen_onboarding", false))
    }

    @Test
    fun startGathersConsentAndThenPreloadsTheInterstitial() {
        // Runs the work the start posted to the main looper, including the consent steps, before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val app = composeRule.activity.application as SellaVelApplication
        // The UMP stand-in's form was shown and its decision mirrored into the settings.
        assertTrue(UserMessagingPlatform.getConsentInformation(app).canRequestAds())
        assertEquals(true, app.appContainer.settingsRepository.adPersonalization.value)
        // The manager is a process-wide object: after an earlier test its ad is loaded already.
        val preload = ShadowLog.getLogsForTag("SellaVelAdsInterstitial").map { it.msg }
        // Either log line passes; the list itself is the failure message, so a failing run shows
        // what was logged.
        assertTrue(preload.toString(), preload.any { it.startsWith("preload: onAdLoaded") || it.startsWith("preload: already loaded") })
    }
}
