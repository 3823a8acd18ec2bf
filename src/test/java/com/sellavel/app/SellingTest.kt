/*
 * Drives the selling screens through MainActivity in an Arabic locale, on a 411 by 1600 dp screen,
 * with native graphics so a real picked photo can be decoded. Helpers find nodes by visible text:
 * waitFor polls for a match, click scrolls it into view when it can, and type clears a field
 * before entering new text. withNav runs code on the activity's NavController and currentRoute
 * turns the top back stack entry into "route id", which tests use to see where the app went. Each
 * test then checks the saved product in productRepository and that My listings shows it.
 */
package com.sellavel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import com.sellavel.app.ui.navigation.SellaVelDestination
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Selling through the app's own start: posting an ad, a refused step, editing a listing; My listings shows them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the form downscales the picked photo with the real codecs
@Config(qualifiers = "ar-w411dp-h1600dp")
class SellingTest {

    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()
    /**
     * Set by launch and closed after each test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * Formats the resource with args, as for a count or a name inside a string.
     */
    private fun text(id: Int, vararg args: Any) = backend.app.getString(id, *args)
    /**
     * Polls up to 15 seconds until any node shows the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) {
        waitFor(text)
        // Nodes outside the form's scrolling column (bottom bar, sheet, buttons) have nothing to scroll.
        compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(label: String, value: String) {
        waitFor(label)
        // The label must match exactly one node; the field is scrolled into view and emptied so
        // the typed value replaces the old one.
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    /** Signed in and onboarding seen: the app opens on Home. */
    private fun launch() {
        // commit writes synchronously, so the flag is set before the activity reads it and the app
        // skips onboarding.
        backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // nav_home is shown in the bottom bar, so this waits until Home is on screen.
        waitFor(text(R.string.nav_home))
    }

    /** Runs [block] with the app's navigation controller. */
    private fun <T> withNav(block: (NavController) -> T): T {
        // onActivity runs the block on the main thread and returns only after it has run, so
        // result is set by the time it is read.
        var result: Result<T>? = null
        scenario!!.onActivity { activity ->
            result = runCatching { block(activity.appNavController()) }
        }
        // An exception thrown inside the block is stored and thrown again here on the test thread
        // instead of escaping the activity callback.
        return result!!.getOrThrow()
    }
    /**
     * For a route R with argument id "abc" this gives "R abc"; with no id it gives "R null", and
     * with no back stack entry it gives an empty string.
     */
    private fun currentRoute() = withNav { nav ->
        nav.currentBackStackEntry?.let { it.destination.route + " " + it.arguments?.getString("id") }.orEmpty()
    }

    /** Picks the cover in the photo step: the gallery is chosen, and the platform picker answers with a real PNG file. */
    private fun pickCover() {
        val png = files.newFile("bike.png")
        // A real 64 by 48 RGB PNG in the temporary folder, so the form's downscaling has an actual
        // file to decode.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png)
        click(text(R.string.add_photo))
        click(text(R.string.photo_picker_pick_gallery))
        // Lets the gallery choice start the picker before its intent is read below.
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The photo picker's action, so the gallery choice must have opened the platform
            // picker.
            assertEquals("android.provider.action.PICK_IMAGES", picker.intent.action)
            // Returns the file as a file URI with RESULT_OK, as if it had been chosen.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // The cover label appears once the photo has been taken in as the cover.
        waitFor(text(R.string.cover_label))
    }

    private fun openMyListings(userId: String) {
        withNav { it.navigate(SellaVelDestination.MyListings.build(userId)) }
        waitFor(text(R.string.my_listings_title))
    }

    @Test
    fun postingAnAdWithAPhotoOpensTheNewProductWhichSearchAndMyListingsShow() {
        val me = backend.register("Samira", "samira@example.de")
        launch()
        // Home's floating button opens the form.
        compose.onNodeWithContentDescription(text(R.string.nav_add)).performClick()

        pickCover()
        click(text(R.string.ad_next))
        type(text(R.string.ad_title), "Fahrrad Peugeot")
        type(text(R.string.ad_price_placeholder), "250")
        click(text(R.string.ad_category))
        // The category is picked by its Arabic label; the assertion below expects it to be stored
        // as haus_garten.
        click("المنزل والحديقة")
        click(text(R.string.ad_next))
        // Only a prefix is typed; the suggestion clicked next is stored as locationCity as it is
        // shown.
        type(text(R.string.city), "Berl")
        click("برلين، ألمانيا")
        click(text(R.string.ad_publish))

        // The interstitial's onDone replaces the form with the new product's page.
        compose.waitUntil(20_000) { currentRoute().startsWith(SellaVelDestination.ProductDetail.route) }
        assertTrue(ShadowLog.getLogsForTag("SellaVelAdsInterstitial").any { it.msg.startsWith("show:") })
        // The part after the space in currentRoute is the new product's id.
        val id = currentRoute().substringAfter(' ')
        val found = runBlocking { backend.container.productRepository.searchProducts("Peugeot", null) }
        // Exactly one search hit, and it is the product that was opened.
        assertEquals(listOf(id), found.map { it.id })
        with(found.single()) {
            assertEquals(me, sellerId)
            assertEquals(250.0, price, 0.0)
            assertEquals("haus_garten", categoryId)
            assertEquals("برلين، ألمانيا", locationCity)
            // The URL is passed as the message, so a failure shows what was stored.
            assertTrue(coverImageUrl, coverImageUrl.contains("/storage/v1/object/public/product_images/"))
        }

        openMyListings(me)
        waitFor("Fahrrad Peugeot")
    }

    @Test
    fun aRequiredSpecLeftBlankKeepsTheDetailsStepAndShowsTheMessage() {
        backend.register("Samira", "samira@example.de")
        launch()
        click(text(R.string.nav_add))
        pickCover()
        click(text(R.string.ad_next))
        type(text(R.string.ad_title), "Golf VII Kombi")
        type(text(R.string.ad_price_placeholder), "9500")
        click(text(R.string.ad_category))
        // A vehicle category, which has required specs that are left blank here.
        click("سيارات ومركبات")
        click(text(R.string.ad_next))

        waitFor("يرجى تعبئة الحقول الإضافية للقسم المختار")
        compose.onNodeWithText(text(R.string.post_ad_details_heading)).assertExists()
        // Each blank required spec shows its own error, three in all.
        compose.onAllNodesWithText(text(R.string.spec_required_error)).fetchSemanticsNodes().let { assertEquals(3, it.size) }
        // The location step is absent, so the form stayed on the details step.
        compose.onNodeWithText(text(R.string.ad_location_heading)).assertDoesNotExist()
    }

    @Test
    fun editingAListingsTitlePriceAndCurrencySavesTheNewValues() {
        val me = backend.register("Samira", "samira@example.de")
        // Posted with a known price and category, so the edit below starts from those values.
        val id = backend.postProduct("Sofa aus Leder", categoryId = "haus_garten", price = 300.0)
        launch()
        withNav { it.navigate(SellaVelDestination.EditListing.build(id)) }

        waitFor(text(R.string.edit_listing_photos_ignore_hint_title))
        waitFor("Sofa aus Leder")
        type(text(R.string.ad_title), "Sofa aus Leder, neu bezogen")
        type(text(R.string.ad_price_placeholder), "240")
        // The currency picker shows EUR at first, and GBP is chosen from its list.
        click("EUR €")
        click("🇬🇧 جنيه إسترليني (£)")
        click(text(R.string.ad_next))
        click(text(R.string.save))

        // A successful save goes back to Home.
        compose.waitUntil(15_000) { currentRoute().startsWith(SellaVelDestination.Home.route) }
        val saved = runBlocking { backend.container.productRepository.getProduct(id) }!!
        assertEquals("Sofa aus Leder, neu bezogen", saved.title)
        assertEquals(240.0, saved.price, 0.0)
        assertEquals("GBP", saved.currency)
        // No photo was touched in the edit, so the count of 2 must be unchanged.
        assertEquals("the photos stay as they were", 2, saved.imageUrls.size)

        openMyListings(me)
        waitFor("Sofa aus Leder, neu bezogen")
    }
}
