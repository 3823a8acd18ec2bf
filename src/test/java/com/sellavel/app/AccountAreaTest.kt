package com.sellavel.app

import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.PixelCopy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import androidx.navigation.compose.rememberNavController
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.Decoder
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.navigation.SellaVelDestination
import com.sellavel.app.ui.navigation.SellaVelNavGraph
import com.sellavel.app.ui.theme.DarkModeController
import com.sellavel.app.ui.theme.SellaVelTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/** The account area through the app's start: Karim sells a lamp, Samira (signed in) a bike and saved Karim's lamp. */
@RunWith(RobolectricTestRunner::class)
class AccountAreaTest {

    private val backend = BackendRule()
    /**
     * Innermost in the chain, so the activity is launched only after the seeding in before() has
     * finished.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * Set by the seeding in before(); the tests compare them with stored rows and with the QR
     * link.
     */
    private lateinit var karim: String
    private lateinit var samira: String

    /**
     * The chain's order is what matters: backend, then seeding, then the activity. Reordering
     * would launch the app before its users and listings exist.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(object : ExternalResource() {
        override fun before() {
            // commit() writes synchronously, so the flag is stored before the activity launched
            // next reads its preferences.
            backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
            // register() leaves this user signed in, so the lamp posted next is theirs.
            karim = backend.register("Karim", "karim@example.de")
            val lamp = backend.postProduct("Stehlampe")
            // The last registration decides who is signed in when the activity starts; the bike
            // belongs to this second user.
            samira = backend.register("Samira", "samira@example.de")
            backend.postProduct("Fahrrad")
            // Set through the repository rather than the UI, as the second user saving the first
            // user's lamp; the profile test counts it as one follower.
            runBlocking { backend.container.productRepository.toggleFavorite(lamp, samira, true) }
        }
    }).around(composeRule)

    /**
     * Resolved through the activity, so the text follows the activity's configured locale.
     */
    private fun text(id: Int) = composeRule.activity.getString(id)
    private fun click(id: Int) {
        val node = composeRule.onNodeWithText(text(id))
        // performScrollTo throws when the node has no scrollable ancestor; runCatching lets the
        // click go ahead either way.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    /**
     * fetchSemanticsNodes returns an empty list rather than failing when nothing matches, so the
     * condition can be polled until the text appears or ten seconds pass.
     */
    private fun waitFor(label: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The mirror of waitFor: polls until no node carries the text.
     */
    private fun waitForGone(label: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(hasText(label)).fetchSemanticsNodes().isEmpty()
    }
    /**
     * An editable node whose text semantics include the label, so a text field is found by its
     * label rather than by its current value.
     */
    private fun field(label: Int) = composeRule.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * Opens Account, then Settings, then optionally one settings row given by its string resource.
     */
    private fun openSettings(row: Int? = null) {
        click(R.string.nav_account)
        click(R.string.account_settings)
        row?.let { click(it) }
    }

    @Test
    fun accountShowsTheSignedInUserAndLogsOutToLogin() {
        click(R.string.nav_account)
        // The signed-in user's name showing means the account screen has loaded the profile.
        waitFor("Samira")
        click(R.string.account_logout)
        composeRule.waitForIdle()
        // Waits on the repository itself, since the screen may change before or after the session
        // is cleared.
        composeRule.waitUntil(10_000) { backend.container.authRepository.currentUserId == null }
        // Login has no screen here yet; Account and the bottom bar are gone. Account leaves once logout has returned,
        // which may be after the session is already cleared.
        waitForGone(text(R.string.account_title))
        composeRule.waitForIdle()
        // With no Home tab label left, the bottom bar is gone too.
        composeRule.onNodeWithText(text(R.string.nav_home)).assertDoesNotExist()
    }

    @Test
    fun aSellersProfileShowsTheirListingsAndStats() {
        // No screen of this branch links to a seller's profile, so the app's graph opens on it.
        composeRule.activity.setContent {
            // The theme is given false explicitly, so the profile renders light whatever
            // DarkModeController holds.
            SellaVelTheme(false) {
                CompositionLocalProvider(LocalAppContainer provides backend.container) {
                    // The graph starts directly on the first user's profile route, with no outer
                    // padding.
                    SellaVelNavGraph(rememberNavController(), SellaVelDestination.Profile.build(karim), PaddingValues())
                }
            }
        }
        // One listing and one follower (Samira saved the lamp): the stats card shows both counts.
        waitFor(text(R.string.profile_followers_chip_label))
        composeRule.onNodeWithText("Karim").assertIsDisplayed()
        composeRule.onNodeWithText(text(R.string.profile_listings_chip_label)).assertIsDisplayed()
        // performScrollToNode throws while the listing is not yet in the scrollable container, so
        // it is retried until it succeeds or ten seconds pass.
        composeRule.waitUntil(10_000) { runCatching { composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Stehlampe")) }.isSuccess }
        composeRule.onNodeWithText("Stehlampe").assertIsDisplayed()
        // The bike belongs to the other user and must not appear among this profile's listings.
        composeRule.onNodeWithText("Fahrrad").assertDoesNotExist()
    }

    @Test
    fun editingNameAndCityShowsTheNewValues() {
        click(R.string.nav_account)
        click(R.string.account_edit_profile)
        // performTextReplacement clears the field first, whereas performTextInput would append to
        // the stored name.
        field(R.string.edit_profile_full_name).performTextReplacement("Samira Haddad")
        // Only a prefix of the city is typed; the full name must then come from the suggestion
        // list.
        field(R.string.edit_profile_city).performTextReplacement("هام")
        waitFor("هامبورغ، ألمانيا")
        // Picking the suggestion, rather than leaving the typed prefix, is what sets the city to
        // be saved.
        composeRule.onNodeWithText("هامبورغ، ألمانيا").performClick()
        click(R.string.edit_profile_save)
        // The new name shown back on Account confirms that the save returned.
        waitFor("Samira Haddad")
        click(R.string.account_edit_profile)
        // Reopening the editor reads the city back from the saved profile rather than from the
        // earlier screen state.
        field(R.string.edit_profile_city).assertTextContains("هامبورغ، ألمانيا")
    }

    @Test
    fun darkModeAndGermanSwitchTheThemeAndTexts() {
        // Clicking the dark-mode row is expected to switch dark mode on from its stored default of
        // off.
        openSettings(R.string.settings_dark_mode)
        composeRule.waitForIdle()
        assertTrue(DarkModeController.state.value)
        // The literal is an unsigned ARGB value; toInt() wraps it to the signed Int that
        // statusBarColor returns, so the two compare bit for bit.
        assertEquals(0xFF1A1C18.toInt(), composeRule.activity.window.statusBarColor)

        click(R.string.settings_language)
        click(R.string.language_german)
        // LocaleManager.setLanguage recreates the activity. A context built for Locale.GERMAN
        // resolves the German strings without depending on which activity instance is current.
        val german = composeRule.activity.createConfigurationContext(Configuration().apply { setLocale(Locale.GERMAN) })
        // The settings title appearing in German shows that the recreated activity now uses the
        // new language.
        waitFor(german.getString(R.string.settings_title))
        composeRule.onNodeWithText(german.getString(R.string.settings_dark_mode)).assertIsDisplayed()
    }

    @Test
    fun helpAndLegalOpenTheirSections() {
        click(R.string.nav_account)
        click(R.string.account_help)
        // Expanding a question is expected to show its answer.
        click(R.string.faq_free_q)
        composeRule.onNodeWithText(text(R.string.faq_free_a)).assertIsDisplayed()
        // The back dispatcher must be called on the main thread, hence runOnUiThread; going back
        // returns to Account for the next row.
        composeRule.activity.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        click(R.string.account_legal)
        click(R.string.legal_privacy)
        composeRule.onNodeWithText(text(R.string.legal_privacy_body)).assertIsDisplayed()
    }

    @Test
    fun deletingTheAccountWithAReasonSignsOutAndLeavesAPendingDeletion() {
        openSettings(R.string.settings_delete_account)
        field(R.string.delete_account_reason_label).performTextReplacement("Umzug")
        // The confirm field is filled with the exact text of its own placeholder, the phrase the
        // screen asks the user to type.
        field(R.string.delete_account_confirm_label).performTextReplacement(text(R.string.delete_account_confirm_placeholder))
        click(R.string.delete_account_button)
        // Deleting signs the user out, and the repository's user id turning null marks that.
        composeRule.waitUntil(10_000) { backend.container.authRepository.currentUserId == null }
        composeRule.waitForIdle()
        // single() fails unless exactly one deletion row was written.
        val row = backend.backend.tables.table("account_deletions").single()
        // Each stored field is read as its string content. The row must therefore hold the user's
        // id, the pending status and the typed reason.
        assertEquals(listOf(samira, "pending", "Umzug"), listOf("user_id", "status", "reason").map { row[it]!!.jsonPrimitive.content })
        // The screen leaves once logout has returned, which may be after the session is already cleared.
        waitForGone(text(R.string.delete_account_title))
    }

    @Test
    fun theSharedExportFileHoldsTheUsersListing() {
        openSettings(R.string.settings_export_data)
        click(R.string.export_data_button)
        waitFor(text(R.string.export_data_ready))
        // Robolectric installs no manifest providers; this one is the manifest's FileProvider entry.
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            // The authority must match the one the app builds its share URI with;
            // grantUriPermissions is set as a manifest entry would set it.
            authority = "com.sellavel.app.fileprovider"; grantUriPermissions = true
        })
        click(R.string.export_data_share_now)
        // The share is started through the application context, so the chooser is the
        // application's next started activity.
        val chooser = shadowOf(backend.app).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT, and the file's content URI is that
        // inner intent's EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The provider names the shared file (reading its stream needs java.io opened to Robolectric); it lies in the exports path.
        val name = backend.app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
        }
        // The export is read from cacheDir/exports under the name the provider reports.
        val export = Json.parseToJsonElement(File(backend.app.cacheDir, "exports/$name").readText())
        val listings = export.jsonObject["listings"]!!.jsonObject["items"]!!.jsonArray
        // Only the signed-in user's own listing is exported, so the other user's lamp must be
        // absent.
        assertEquals(listOf("Fahrrad"), listings.map { it.jsonObject["title"]!!.jsonPrimitive.content })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theQrCardEncodesTheUsersProfileLink() {
        openSettings(R.string.settings_qr_card)
        waitFor(text(R.string.qr_card_stat_listings))
        val window = composeRule.activity.window
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy finishes through the main looper, so the looper is idled before the bitmap is
        // read; the empty callback ignores the result code.
        PixelCopy.request(window, shot, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // zxing's detector misreads about one code in a hundred scaled by a fraction, so the code's modules are read
        // off the QR image itself: the black square's side over the top-left finder's seven modules gives their count.
        val image = composeRule.onNodeWithContentDescription(text(R.string.qr_card_image_cd)).fetchSemanticsNode().boundsInWindow
        val source = RGBLuminanceSource(shot.width, shot.height, pixels)
            .crop(image.left.toInt(), image.top.toInt(), image.width.toInt(), image.height.toInt())
        val black = HybridBinarizer(source).blackMatrix
        // enclosingRectangle gives left, top, width and height of the black area. Only the width
        // is kept, as side, since the code is square.
        val (left, top, side) = black.enclosingRectangle
        val finder = (0 until side).takeWhile { black.get(left + it, top) }.size
        // For example, a side of 290 px with a finder run of 70 px gives 290 × 7 / 70 = 29
        // modules; rounding absorbs a pixel or so of error in the run.
        val modules = (side * 7f / finder).roundToInt()
        val bits = BitMatrix(modules)
        // Each module is sampled at its centre: with 29 modules over 290 px, module x = 0 is read
        // at pixel 5 and x = 28 at pixel 285 from the left edge.
        for (y in 0 until modules) for (x in 0 until modules) {
            if (black.get(left + ((x + 0.5f) * side / modules).toInt(), top + ((y + 0.5f) * side / modules).toInt())) bits.set(x, y)
        }
        // Decoder reads the bit matrix directly, so zxing's detector is not involved.
        val decoded = Decoder().decode(bits)
        // The code must hold the profile link built from the signed-in user's id.
        assertEquals("https://sellavel.app/profile/$samira", decoded.text)
    }
}
