/*
 * Drives MainActivity's sign-in screens end to end under Robolectric against the backend that
 * BackendRule provides: email and password, a wrong password, continuing without an account,
 * Google sign-in, registration with consents, a reset request and a recovery link. The rule chain
 * fixes the order of setup. BackendRule starts first, then the inline resource marks onboarding as
 * seen, registers the account and drops its session, and only then does the compose rule launch
 * the activity, which therefore opens signed out. The helpers find controls by the activity's own
 * string resources, scroll each one into view and act on it. Links reach the running activity
 * through onNewIntent.
 */
package com.sellavel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sellavel.app.data.remote.SupabaseProvider
import com.sellavel.stubs.android.GoogleSignInStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** The sign-in screens from the app's own start: onboarding seen, Samira's account exists, nobody signed in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {

    /**
     * Outermost rule of the chain; its app, container and backend are used by the setup step and
     * by the assertions.
     */
    private val backend = BackendRule()
    /**
     * Launches the activity only when the chain reaches it, so the setup above has already run.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(object : ExternalResource() {
        override fun before() {
            // commit() writes synchronously, so the flag is already stored when the activity first
            // reads the preferences.
            backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
            // register leaves the new account signed in, which the next line undoes; the account
            // itself stays for signIn to use.
            backend.register("Samira", EMAIL)
            // Without a local session, the activity starts on the login screen rather than on
            // Home.
            runBlocking { SupabaseProvider.auth.clearSession() }
            // Robolectric's platform Credential Manager has no system service behind it and never answers; without it
            // Credential Manager finds its provider in the manifest, which is where the Google sign-in stand-in is.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }
    }).around(composeRule)

    /**
     * A getter, so each read goes through the rule's current container.
     */
    private val auth get() = backend.container.authRepository

    /**
     * Resolves through the running activity, so each lookup matches the text the screens actually
     * render.
     */
    private fun text(id: Int) = composeRule.activity.getString(id)

    /**
     * Finds the field by its label or placeholder text and scrolls to it before typing, so fields
     * below the fold still receive the input.
     */
    private fun input(label: Int, value: String) = composeRule.onNodeWithText(text(label)).performScrollTo().performTextInput(value)

    private fun click(id: Int) = composeRule.onNodeWithText(text(id)).performScrollTo().performClick()

    /**
     * Polls for up to 10,000 ms. onAllNodesWithText returns an empty list instead of throwing
     * while the text is absent, and it also tolerates several matches.
     */
    private fun waitFor(id: Int) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Home has no screen of its own yet: its route is the one that shows the bottom bar with Home selected. */
    private fun waitForHome() = waitFor(R.string.nav_home)

    /**
     * The email is always the registered account; only the password decides whether login
     * succeeds.
     */
    private fun signIn(password: String) {
        input(R.string.login_email_placeholder, EMAIL)
        input(R.string.login_password_placeholder, password)
        click(R.string.login_now)
    }

    @Test
    fun signingInWithEmailAndPasswordLandsOnHome() {
        // This is the password that BackendRule.register gives the account.
        signIn("geheim123")
        waitForHome()
        assertTrue(auth.isLoggedIn)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStaysOnLogin() {
        // The same email with a different password, so the server refuses the credentials.
        signIn("falsch123")
        // The server's message, as the repository passes it on.
        composeRule.waitUntil(10_000) {
            // Matches a substring because the screen may show the server's message inside longer
            // text.
            composeRule.onAllNodesWithText("Invalid login credentials", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The Home tab never appears, so the app is still on the login screen.
        composeRule.onNodeWithText(text(R.string.nav_home)).assertDoesNotExist()
    }

    @Test
    fun continuingWithoutAnAccountLandsOnHome() {
        // The login screen's skip control uses the onboarding_skip text.
        click(R.string.onboarding_skip)
        waitForHome()
        // Home is reached without any session.
        assertFalse(auth.isLoggedIn)
    }

    @Test
    fun signingInWithGoogleLandsOnHomeAsTheAccountInTheIdToken() {
        // Setup disabled the platform credential service, so Credential Manager answers through
        // the manifest-declared provider, whose ID token carries GoogleSignInStandIn.EMAIL and
        // NAME.
        click(R.string.login_google)
        waitForHome()
        // Checks the Supabase session directly, apart from the repository's profile state.
        assertEquals(GoogleSignInStandIn.EMAIL, SupabaseProvider.auth.currentUserOrNull()?.email)
        // The profile arrives after the session. backend.idle() runs on every poll so that pending
        // backend work can complete before the name is compared.
        composeRule.waitUntil(10_000) { backend.idle(); auth.currentUser.value?.name == GoogleSignInStandIn.NAME }
        // Once the profile has loaded, the loading flag must be false again.
        assertFalse(auth.isLoading.value)
    }

    @Test
    fun registeringNeedsTheRequiredConsentsThenLandsOnHomeWithTheConsentRecorded() {
        click(R.string.login_register_now)
        waitFor(R.string.register_title)
        input(R.string.full_name, "Karim")
        input(R.string.email, "karim@example.de")
        input(R.string.password, "geheim123")
        input(R.string.phone, "+49 30 5555")
        // Only age and terms are ticked here; privacy is left out on purpose, so this first
        // create_account must be refused.
        click(R.string.consent_age_label)
        click(R.string.consent_terms_label)
        click(R.string.create_account)
        composeRule.onNodeWithText(text(R.string.consent_required_error)).assertIsDisplayed()
        assertFalse(auth.isLoggedIn)

        // Ticking privacy completes the required consents, so the second attempt creates the
        // account.
        click(R.string.consent_privacy_label)
        click(R.string.create_account)
        waitForHome()
        // The !! fails the test if Home appeared without a signed-in user.
        val uid = auth.currentUserId!!
        // Reads the backend's raw table; single() requires exactly one settings row for this user.
        val settings = backend.backend.tables.table("user_settings").single { it["user_id"]?.jsonPrimitive?.content == uid }
        // Consent is stored as a timestamp, and the phone number typed into the form ends up in
        // the settings row.
        assertNotNull(settings["terms_accepted_at"]?.jsonPrimitive?.content)
        assertEquals("+49 30 5555", settings["phone"]?.jsonPrimitive?.content)
    }

    @Test
    fun aResetRequestShowsTheSentState() {
        click(R.string.login_forgot_password)
        input(R.string.login_email_placeholder, EMAIL)
        click(R.string.forgot_password_send)
        waitFor(R.string.forgot_password_email_sent_title)
        // Exactly one recovery request was recorded, and it was for this address.
        assertEquals(listOf(EMAIL), backend.backend.recoveryRequests)
    }

    @Test
    fun aRecoveryLinkOpensResetPasswordWhichRefusesAMismatchAndSetsAMatchingPassword() {
        // The link's session is a real one of the stand-in, as the recovery mail's redirect would carry.
        val session = runBlocking {
            // check() throws if the login fails. A successful login yields real tokens for the
            // link to carry.
            check(auth.login(EMAIL, "geheim123"))
            // The session is kept for the link and then cleared, so the app receives the link
            // while signed out.
            SupabaseProvider.auth.currentSessionOrNull()!!.also { SupabaseProvider.auth.clearSession() }
        }
        // Builds the recovery redirect with its parameters in the URL fragment. Only the access
        // token varies, so one builder makes both the refused link and the valid one.
        fun link(accessToken: String) = "sellavel://login-callback#access_token=$accessToken&expires_in=${session.expiresIn}" +
            "&refresh_token=${session.refreshToken}&token_type=bearer&type=recovery"
        // Saved so that the finally block can restore it.
        val launchIntent = composeRule.activity.intent
        try {
            // First a link whose token the backend refuses (altered): ResetPassword tells the link is no longer valid.
            deliver(link(session.accessToken + "x"))
            waitFor(R.string.reset_password_no_session)
            deliver(link(session.accessToken))
            waitFor(R.string.reset_password_new_password)
            // The two entries differ, so pressing update must show the mismatch message.
            input(R.string.reset_password_new_password, "neu-geheim7")
            input(R.string.reset_password_confirm_password, "neu-geheim8")
            click(R.string.reset_password_update)
            composeRule.onNodeWithText(text(R.string.reset_password_mismatch)).assertIsDisplayed()

            // performTextReplacement overwrites the earlier confirm entry instead of appending to
            // it.
            composeRule.onNodeWithText(text(R.string.reset_password_confirm_password)).performTextReplacement("neu-geheim7")
            click(R.string.reset_password_update)
            // A successful update lands on the login screen, signed out; the final login proves
            // the new password was stored.
            waitFor(R.string.login_welcome)
            assertFalse(auth.isLoggedIn)
            assertTrue(runBlocking { auth.login(EMAIL, "neu-geheim7") })
        } finally {
            // ActivityScenario knows its activity by the launch intent, which the link replaced; without it, it cannot close it.
            composeRule.runOnUiThread { composeRule.activity.intent = launchIntent }
        }
    }

    /** Delivers [link] as the platform delivers a link to the running single-top activity. */
    private fun deliver(link: String) = composeRule.runOnUiThread {
        // onNewIntent is protected in Activity, so reflection with isAccessible is needed to call
        // it. It receives an ACTION_VIEW intent whose data is the link, on the UI thread.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(composeRule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private companion object {
        /**
         * Used by setup and by every sign-in and reset in this class.
         */
        const val EMAIL = "samira@example.de"
    }
}
