/*
 * Drives messaging end to end through MainActivity under Robolectric. Each test signs a user in on
 * BackendRule, launches the activity and clicks through Compose semantics nodes, then checks both
 * the screen and what the chat, deal and rating repositories hold. The RuleChain makes the backend
 * rule wrap the compose rule, so it is set up first and torn down last. Tests switch users by
 * calling launchAs again, which closes the previous scenario first. All UI steps go through
 * waitFor and click, which poll until a matching node exists, so the asynchronous network work can
 * finish.
 */
package com.sellavel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sellavel.app.ui.navigation.SellaVelDestination
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Messages and Chat through the app's own start, a buyer and a seller on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    /**
     * Wrapped outermost by the RuleChain below, so the backend exists before the compose rule
     * starts and outlives it.
     */
    private val backend = BackendRule()
    private val composeRule = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(composeRule)

    /**
     * Holds the one running activity, closed both by launchAs before a relaunch and by close after
     * each test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so every use reads the repository from the container as it is at that moment.
     */
    private val chats get() = backend.container.chatRepository
    /**
     * Ids returned by BackendRule in the setup below, shared by the tests and helpers.
     */
    private lateinit var seller: String
    private lateinit var buyer: String
    private lateinit var product: String

    @Before
    fun aSellersListingAndABuyer() {
        // Pre-sets the onboarding flag so the app opens on Home, where launchAs waits for the
        // Messages tab; commit writes synchronously, before any launch.
        backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
        seller = backend.register("Verkäufer", "seller@example.de")
        // Posted between the two registrations, after the seller's and before the buyer's.
        product = backend.postProduct("Kamera")
        buyer = backend.register("Käufer", "buyer@example.de")
    }

    @After
    fun close() { scenario?.close() }

    @Test
    fun aBuyerStartsAChatFromAProductAndTheSellerAnswersFromMessages() {
        launchAs("buyer@example.de")
        // Opens the product's chat route directly instead of going through the product page.
        navigate(SellaVelDestination.Chat.byProduct(product))
        val question = text(R.string.quick_reply_available)
        click(hasText(question))
        // Polls the stored thread until the quick reply appears with the buyer as sender.
        waitUntil { stored().any { it.content == question && it.senderId == buyer } }

        launchAs("seller@example.de")
        // The unread question shows as the Messages tab's badge until the thread has been opened.
        click(messagesTab and hasStateDescription("1"))
        // The row must carry both the buyer's name and the question as its preview and be
        // clickable, which excludes bare text nodes.
        click(hasText("Käufer") and hasText(question) and hasClickAction())
        waitFor(hasText(question))
        waitFor(hasText(text(R.string.online_now)))
        // onNode requires exactly one text field on the screen, otherwise the lookup fails.
        composeRule.onNode(hasSetTextAction()).performTextInput("Ja, noch da.")
        click(hasContentDescription(text(R.string.message_send_cd)))
        waitUntil { stored().any { it.content == "Ja, noch da." && it.senderId == seller } }
        waitFor(hasText("Ja, noch da."))
        // Going back leaves the thread; the wait below passes only once the tab is shown again and
        // its badge of 1 is gone.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil { composeRule.onAllNodes(messagesTab).fetchSemanticsNodes().isNotEmpty() &&
            composeRule.onAllNodes(messagesTab and hasStateDescription("1")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anImageFromThePlatformPickerIsSentAndShows() {
        launchAs("buyer@example.de")
        navigate(SellaVelDestination.Chat.byProduct(product))
        val picked = Uri.parse("content://com.sellavel.picker/foto.png")
        // Waits until the image button is enabled as well as present before clicking it.
        click(hasContentDescription(text(R.string.message_image_cd)) and isEnabled())
        scenario!!.onActivity {
            // The stream must be registered before the result is delivered, so that the app's read
            // of this URI returns the PNG bytes.
            shadowOf(it.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(BackendRule.PNG) }
            // Answers the picker the app just started with RESULT_OK and the picked URI.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // orEmpty makes a message with no image URL count as no match; a value starting with http
        // shows the upload returned a URL.
        waitUntil { stored().any { it.imageUrl.orEmpty().startsWith("http") } }
        waitFor(hasContentDescription(text(R.string.message_image_alt)))
    }

    @Test
    fun theSellerConfirmsTheBuyersDealRequestAndTheBuyerThenRates() {
        // The buyer's chat and close-deal request, as the product page makes them.
        runBlocking {
            // Builds the state in the repositories directly, before any activity is launched.
            chats.findOrCreateThread(product, buyer)
            backend.container.dealRepository.requestDealClose(product, buyer, seller)
        }
        launchAs("seller@example.de")
        openThread("Käufer")
        click(hasText(text(R.string.deal_confirm_cta)))
        // The confirm text appears on the screen and again in the dialog; the ancestor matcher
        // selects the dialog's button.
        click(hasText(text(R.string.deal_confirm_cta)) and hasAnyAncestor(isDialog()))
        waitFor(hasText(text(R.string.deal_confirmed_label)))

        launchAs("buyer@example.de")
        openThread("Verkäufer")
        click(hasText(text(R.string.deal_rate_user_cta)))
        // The content description is formatted with 5, so the fifth star is picked.
        click(hasContentDescription(backend.app.getString(R.string.stars_count_cd, 5)))
        click(hasText(text(R.string.rate_seller_submit)))
        waitFor(hasText(text(R.string.snackbar_rating_success)))
        waitFor(hasText(text(R.string.deal_already_rated_label)))
        // The !! turns a missing rating into a failure before the stars are compared.
        assertEquals(5, runBlocking { backend.container.ratingRepository.getExistingRating(buyer, seller, product) }!!.stars)
    }

    @Test
    fun aReportOfTheOtherPartyIsAcknowledged() {
        // Only the thread is created, so the buyer's Messages list has a row for the seller.
        runBlocking { chats.findOrCreateThread(product, buyer) }
        launchAs("buyer@example.de")
        openThread("Verkäufer")
        click(hasContentDescription(text(R.string.more_options_cd)))
        click(hasText(text(R.string.menu_report_user)))
        click(hasText(text(R.string.report_reason_scam)))
        click(hasText(text(R.string.report_submit)))
        waitFor(hasText(text(R.string.snackbar_report_success)))
    }

    /** Signs [email] in, then starts the app as a phone would; it opens on Home with the bottom bar. */
    private fun launchAs(email: String) {
        // Closes the previous user's activity before switching, so two activities never run at
        // once.
        scenario?.close()
        backend.switchTo(email)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The Messages tab appears only on a screen with the bottom bar, so its presence marks
        // Home.
        waitFor(messagesTab)
    }

    /**
     * A getter, so each use builds the matcher again from the current string resource.
     */
    private val messagesTab get() = hasText(text(R.string.nav_chat)) and hasClickAction()

    private fun openThread(otherParty: String) {
        click(messagesTab)
        // hasClickAction selects the thread row rather than another text node showing the same
        // name.
        click(hasText(otherParty) and hasClickAction())
    }

    /** Navigates the app's own NavHostController to [route], as the product page's start-chat does. */
    private fun navigate(route: String) = scenario!!.onActivity { it.appNavController().navigate(route) }

    /** The messages of the buyer's one thread, as stored. */
    private fun stored() = runBlocking { chats.getMessages(chats.getThreadsForUser(buyer).single().id) }

    /**
     * Reads resources through the application, so it works before any activity exists.
     */
    private fun text(id: Int) = backend.app.getString(id)

    /** Idles the main looper between checks, where the app's coroutines resume after their network calls. */
    private fun waitUntil(condition: () -> Boolean) = composeRule.waitUntil(15_000) { composeRule.waitForIdle(); condition() }

    /**
     * Passes as soon as at least one node matches; it times out after the 15 seconds set in
     * waitUntil.
     */
    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // onNode requires a single match, so a matcher that waitFor found several times still
        // fails here.
        composeRule.onNode(matcher).performClick()
    }
}
