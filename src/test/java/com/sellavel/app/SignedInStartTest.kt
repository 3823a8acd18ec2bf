/*
 * Checks the app's start when a user is already signed in. The rule chain starts the backend,
 * marks onboarding as seen and registers an account, which leaves it signed in, all before the
 * compose rule launches MainActivity. The single test then expects Home to be the selected tab of
 * the bottom bar.
 */
package com.sellavel.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedInStartTest {

    private val backend = BackendRule()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /** Onboarding seen and a user signed up (so signed in) before the activity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(object : ExternalResource() {
        override fun before() {
            // commit() stores the flag synchronously, before the activity is launched and reads
            // it.
            backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
            backend.register("Samira", "samira@example.de")
        }
    }).around(composeRule)

    private fun text(id: Int) = composeRule.activity.getString(id)

    @Test
    fun theAppOpensOnHomeWithTheBottomBar() {
        composeRule.onNodeWithText(text(R.string.nav_home)).assertIsSelected()
        // The other three tabs only need to be shown; Home alone is checked as selected.
        listOf(R.string.nav_add, R.string.nav_chat, R.string.nav_account).forEach {
            composeRule.onNodeWithText(text(it)).assertIsDisplayed()
        }
    }
}
