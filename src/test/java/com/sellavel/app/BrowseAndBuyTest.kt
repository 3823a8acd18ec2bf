package com.sellavel.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.ui.navigation.SellaVelDestination
import com.sellavel.stubs.server.Filter
import com.sellavel.stubs.server.Tables
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Browsing and buying through the app's own start, against the backend stand-in holding the listings. */
/**
 * A tall screen keeps the whole of Home and of a listing composed; tests that open a dialog or sheet
 * holding a text field use the default size, as such a dialog never gets idle under a size qualifier
 * (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar-w411dp-h1600dp")
class BrowseAndBuyTest {

    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * Resolved through the application context, so under the "ar" qualifier these are the Arabic
     * strings, filled with format arguments such as the result count.
     */
    private fun text(id: Int, vararg args: Any) = backend.app.getString(id, *args)
    /**
     * toList() copies the table's rows at this moment, so later writes do not change the returned
     * list.
     */
    private fun rows(table: String): List<JsonObject> = backend.backend.tables.table(table).toList()
    /**
     * The tests compare every field through this as text, such as views against "1" or is_reserved
     * against "true".
     */
    private fun JsonObject.text(key: String) = Tables.text(this[key])

    /** Onboarding seen and a session held: the app opens on Home. */
    private fun launch() {
        // commit() stores the flag synchronously, before the activity is launched and reads it.
        backend.app.getSharedPreferences("al_souq", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * fetchSemanticsNodes gives an empty list instead of failing, so the condition can be polled.
     */
    private fun reveal(matcher: SemanticsMatcher) = compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitFor(text: String) = reveal(hasText(text))
    private fun click(matcher: SemanticsMatcher) {
        reveal(matcher)
        // onFirst because a text can match more than one node, such as a featured listing shown
        // twice. The scroll is only attempted, since not every node has a scrollable parent.
        compose.onAllNodes(matcher).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun click(text: String) = click(hasText(text))
    private fun clickCd(cd: String) = click(hasContentDescription(cd))

    /** Opens the listing [title] from Home's list, scrolling the list to its card. */
    private fun open(title: String) {
        compose.waitUntil(15_000) {
            // performScrollToNode throws until the listing has loaded into the list, so the scroll
            // is retried until the card is reachable.
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title)) }.isSuccess
        }
        click(title)
    }
    /** Waits for the stand-in's tables, letting the main looper run the app's work meanwhile. */
    private fun waitForRows(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /** Posts a listing in Berlin as the post-ad form stores a chosen city (its name and coordinates); returns its id. */
    private fun postInBerlin(title: String, price: Double = 100.0, categoryId: String = "ab_autos",
                             specs: Map<String, String> = emptyMap()): String = runBlocking {
        val products = backend.container.productRepository
        val cover = products.uploadProductImage(BackendRule.PNG, "cover.png")!!
        // Stores Berlin's Arabic name together with coordinates, so these listings can take part
        // in the radius search of the search test.
        val result = products.createProduct(title, "Gut erhalten", price, "EUR", true, "used", categoryId, "برلين، ألمانيا",
            52.52, 13.405, cover, emptyList(), backend.container.authRepository.currentUserId!!, specs)
        (result as ProductRepository.CreateResult.Success).productId
    }

    /** The route the app's navigation shows now, read from the controller the activity's lifecycle holds. */
    private fun currentRoute(): String {
        var route = ""
        // onActivity runs the block on the main thread before returning, so the captured var holds
        // the route afterwards.
        scenario!!.onActivity { activity ->
            val entry = activity.appNavController().currentBackStackEntry!!
            // The destination's route pattern and a space, then each argument as key=value, sorted
            // by key and joined by ", ". With no arguments the string ends in "null".
            route = entry.destination.route + " " + entry.arguments?.keySet()?.sorted()?.joinToString { "$it=${entry.arguments!!.getString(it)}" }
        }
        return route
    }

    @Test
    fun homeListsFeaturedAndRecentListingsAndTheCategories() {
        backend.register("Ali", "ali@example.de")
        val golf = backend.postProduct("Golf VII Kombi")
        backend.postProduct("Sofa aus Leder", categoryId = "elektronik")
        // As an admin would: the stand-in keeps is_featured false until set.
        backend.backend.tables.update("products", buildJsonObject { put("is_featured", true) }, listOf(Filter { it.text("id") == golf }))
        // Launched only after the featured flag is set, so Home's first load already sees it.
        launch()

        waitFor("Sofa aus Leder")
        compose.onNodeWithText(text(R.string.home_featured_title)).assertExists()
        compose.onNodeWithText(text(R.string.ad_section_latest)).assertExists()
        // Featured and among the latest; the sofa only among the latest.
        compose.onAllNodesWithText("Golf VII Kombi").assertCountEquals(2)
        compose.onAllNodesWithText("Sofa aus Leder").assertCountEquals(1)
        // Home must show at least the catalog's first eight main categories, by their Arabic
        // names.
        CategoryCatalog.mainCategories.take(8).forEach { compose.onNodeWithText(it.nameAr).assertExists() }
    }

    @Test
    fun aCategoryOpensSearchWithItPreselected() {
        backend.register("Ali", "ali@example.de")
        backend.postProduct("Golf VII Kombi")
        // The only listing in the electronics category, so the search opened from that category
        // must count one result.
        backend.postProduct("Tablet 10 Zoll", categoryId = "elektronik")
        launch()

        val electronics = CategoryCatalog.mainCategories.first { it.id == "elektronik" }.nameAr
        click(electronics)
        waitFor(text(R.string.search_results_count, 1))
        compose.onNodeWithText("Tablet 10 Zoll").assertExists()
        compose.onNodeWithText("Golf VII Kombi").assertDoesNotExist()
        // The preselected category shows as the search's chip.
        waitFor(electronics)
    }

    /**
     * Arabic at the default screen size, because this test opens the filter dialog, which holds
     * text fields.
     */
    @Test @Config(qualifiers = "ar")
    fun searchNarrowsByCityFilterRadiusAndTextAndShowsTheEmptyStateWithoutMatch() {
        backend.register("Ali", "ali@example.de")
        postInBerlin("Golf VII Kombi", price = 9000.0)
        postInBerlin("Lampe", price = 50.0, categoryId = "elektronik")
        backend.postProduct("Golf Cabrio", city = "هامبورغ، ألمانيا", price = 20.0)
        // About 27 km from Berlin's centre.
        backend.postProduct("Fahrrad", city = "بوتسدام، ألمانيا", price = 300.0, lat = 52.39, lng = 13.06)
        launch()

        click(text(R.string.home_search_placeholder))
        // All four listings, from three cities, before any filter is applied.
        waitFor(text(R.string.search_results_count, 4))

        chooseBerlin()
        // Berlin only: the Golf Kombi and the lamp.
        waitFor(text(R.string.search_results_count, 2))
        compose.onNodeWithText("Golf Cabrio").assertDoesNotExist()

        // Max. price, and "any condition" chosen explicitly: it must not filter out every listing.
        clickCd(text(R.string.filter_cd))
        compose.onNodeWithText(text(R.string.filter_max_price_label)).performTextInput("1000")
        compose.onNodeWithText(text(R.string.filter_cond_all)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.filter_apply)).performScrollTo().performClick()
        // Of Berlin's two listings only the lamp, at 50, is under 1000; the Golf at 9000 drops
        // out.
        waitFor(text(R.string.search_results_count, 1))
        compose.onNodeWithText("Lampe").assertExists()

        compose.onNodeWithText(text(R.string.search_placeholder)).performTextInput("golf")
        clickCd(text(R.string.search_cd))
        // The text "golf" on top of Berlin and a maximum of 1000 leaves nothing, because the only
        // Golf under 1000 is in Hamburg.
        waitFor(text(R.string.empty_search_title))
        click(text(R.string.empty_state_reset))
        // Resetting clears city, price and text together, so all four listings return.
        waitFor(text(R.string.search_results_count, 4))

        // A radius takes in the neighbouring city's listing; removing the city brings back every city's.
        chooseBerlin()
        waitFor(text(R.string.search_results_count, 2))
        click(text(R.string.radius_with_km, 50))
        // The 50 km radius around Berlin adds the Potsdam bike but not the Hamburg listing, giving
        // three.
        waitFor(text(R.string.search_results_count, 3))
        compose.onNodeWithText("Fahrrad").assertExists()
        // The element described by filter_cond_all removes the chosen city here, and the radius
        // chip goes with it.
        clickCd(text(R.string.filter_cond_all))
        waitFor(text(R.string.search_results_count, 4))
        compose.onNodeWithText(text(R.string.radius_with_km, 50)).assertDoesNotExist()

        // A vehicles' year bound set, then another main category chosen: the bound goes with the vehicles' fields.
        clickCd(text(R.string.filter_cd))
        click(text(R.string.filter_choose_main))
        click("سيارات ومركبات")
        compose.onNodeWithText(text(R.string.filter_year_from)).performScrollTo().performTextInput("2020")
        // Clicking the chosen vehicles name again, then the electronics name, switches the main
        // category after the year field was filled.
        click("سيارات ومركبات")
        click("إلكترونيات")
        compose.onNodeWithText(text(R.string.filter_apply)).performScrollTo().performClick()
        // One result shows the year bound was dropped along with the vehicles fields, since the
        // lamp carries no year spec.
        waitFor(text(R.string.search_results_count, 1))
        compose.onNodeWithText("Lampe").assertExists()
    }

    /** The city's suggestion, not a listing card, which shows the same city among its texts, nor the chosen city's chip. */
    private val berlinSuggestion = SemanticsMatcher("the suggestion") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("برلين، ألمانيا")
    } and !isSelectable()

    private fun chooseBerlin() {
        compose.onNodeWithText(text(R.string.filter_location)).performTextInput("Berlin")
        // Uses the matcher above, so the click lands on the suggestion and not on a card or chip
        // showing the same text.
        click(berlinSuggestion)
        // The chosen city's text starts no new search, so the list stays closed.
        assertTrue(runCatching { compose.waitUntil(2_000) { compose.onAllNodes(berlinSuggestion).fetchSemanticsNodes().isNotEmpty() } }.isFailure)
    }

    /**
     * Arabic at the default size, because saving a search opens a dialog.
     */
    @Test @Config(qualifiers = "ar")
    fun aSavedSearchIsListedUnderNotificationsWithItsPushSwitchAndDelete() {
        val me = backend.register("Samira", "samira@example.de")
        backend.postProduct("Golf VII Kombi")
        launch()

        click(text(R.string.home_search_placeholder))
        compose.onNodeWithText(text(R.string.search_placeholder)).performTextInput("Golf")
        clickCd(text(R.string.save_search_action_cd))
        click(text(R.string.save))
        // Stored, and held by the app. Notifications then lists what it loads from the server, as after a restart:
        // acting before its load lands would race it.
        val alerts = backend.container.searchAlertsRepository
        // waitForRows idles the main looper between checks, so the save's coroutine can run while
        // the test waits.
        waitForRows { alerts.alerts.value.isNotEmpty() }
        alerts.clearLocal()
        clickCd(text(R.string.back_cd))
        clickCd(text(R.string.notifications_title))

        waitFor("Golf")
        // single() also confirms that the save stored exactly one alert, under the signed-in user.
        assertEquals(me, rows("search_alerts").single().text("user_id"))
        // onNode requires exactly one toggleable node on the screen, the alert's push switch.
        compose.onNode(isToggleable()).performClick()
        waitForRows { rows("search_alerts").single()["notify_push"]!!.jsonPrimitive.content == "false" }
        clickCd(text(R.string.detail_action_delete_cd))
        waitFor(text(R.string.notifications_empty))
        // Deleting from the list removes the stored row as well, not only the entry on screen.
        assertTrue(rows("search_alerts").isEmpty())
    }

    @Test
    fun aListingOpensWithItsSellerAndSpecsAndIsRecordedAsViewed() {
        backend.register("Ali", "ali@example.de")
        val id = postInBerlin("Golf VII Kombi", specs = mapOf("brand" to "Volkswagen", "year" to "2015", "mileage_km" to "120000"))
        // The buyer registers last and is signed in, so the listing is opened by someone other
        // than its seller.
        val buyer = backend.register("Samira", "samira@example.de")
        launch()

        open("Golf VII Kombi")
        // The seller's name appearing means the listing's seller has loaded.
        waitFor("Ali")
        compose.onNodeWithText(text(R.string.seller)).assertExists()
        listOf(R.string.spec_brand, R.string.spec_year, R.string.spec_mileage).forEach { compose.onNodeWithText(text(it)).assertExists() }
        listOf("Volkswagen", "2015", "120000").forEach { compose.onNodeWithText(it).assertExists() }

        // Opening the listing records a recently-viewed row tying this buyer to this listing.
        waitForRows { rows("recently_viewed").any { it.text("user_id") == buyer && it.text("product_id") == id } }
        waitForRows { rows("products").single().text("views") == "1" }
        clickCd(text(R.string.back_cd))
        // Home now shows the recently viewed section, which only follows from the opening above.
        waitFor(text(R.string.recently_viewed_title))
        assertEquals("one view per opening", "1", rows("products").single().text("views"))
    }

    @Test
    fun aFavoriteIsFoundUnderFavorites() {
        backend.register("Ali", "ali@example.de")
        backend.postProduct("Golf VII Kombi")
        backend.register("Samira", "samira@example.de")
        launch()

        open("Golf VII Kombi")
        clickCd(text(R.string.save_favorite))
        // Saving writes one favourites row before the test goes back.
        waitForRows { rows("favorites").size == 1 }
        clickCd(text(R.string.back_cd))
        clickCd(text(R.string.home_favorites_cd))
        waitFor(text(R.string.favorites_title))
        waitFor("Golf VII Kombi")
    }

    @Test @Config(qualifiers = "ar")
    fun aListingIsReported() {
        backend.register("Ali", "ali@example.de")
        val id = backend.postProduct("Golf VII Kombi")
        backend.register("Samira", "samira@example.de")
        launch()

        open("Golf VII Kombi")
        clickCd(text(R.string.menu_report_listing))
        click(text(R.string.report_reason_scam))
        click(text(R.string.report_submit))
        waitFor(text(R.string.snackbar_report_success))
        // single() requires exactly one report row from the submission.
        val report = rows("reports").single()
        assertEquals(listOf(id, "scam", "listing"), listOf(report.text("product_id"), report.text("reason"), report.text("target_type")))
    }

    @Test
    fun aBuyerRequestsToCloseTheDealAndAgainAfterCancelling() {
        // The seller registers first and posts the listing; the buyer, registered second, is the
        // signed-in user.
        val seller = backend.register("Ali", "ali@example.de")
        backend.postProduct("Golf VII Kombi")
        val buyer = backend.register("Samira", "samira@example.de")
        launch()

        open("Golf VII Kombi")
        click(text(R.string.deal_request_close_cta))
        waitFor(text(R.string.deal_pending_label))
        val deal = rows("deals").single()
        // The deal row ties the signed-in buyer to the listing's seller, starting as pending.
        assertEquals(listOf(buyer, seller, "pending"), listOf(deal.text("buyer_id"), deal.text("seller_id"), deal.text("status")))

        // Cancelled, the request can be made again: a new pending one.
        click(text(R.string.deal_cancel_request_cta))
        waitFor(text(R.string.deal_request_close_cta))
        click(text(R.string.deal_request_close_cta))
        waitFor(text(R.string.deal_pending_label))
        // The first request is kept as cancelled rather than removed, and a second pending row
        // follows it in table order.
        assertEquals(listOf("cancelled", "pending"), rows("deals").map { it.text("status") })
    }

    @Test
    fun theOwnerReservesAndDeletesTheListing() {
        // Only the seller registers, so the signed-in user owns the listing and is shown the
        // owner's actions.
        backend.register("Ali", "ali@example.de")
        backend.postProduct("Golf VII Kombi")
        launch()

        open("Golf VII Kombi")
        click(text(R.string.detail_action_reserve))
        waitFor(text(R.string.detail_action_unreserve))
        // Reserving is stored on the listing itself.
        assertEquals("true", rows("products").single().text("is_reserved"))

        clickCd(text(R.string.detail_action_delete_cd))
        // The delete action first asks for confirmation in a dialog, and the listing stays until
        // that is accepted.
        compose.onNodeWithText(text(R.string.detail_delete_dialog_title)).assertExists()
        click(text(R.string.detail_action_delete))
        waitForRows { rows("products").isEmpty() }
        // Back on Home.
        waitFor(text(R.string.home_search_placeholder))
    }

    @Test
    fun startingAChatOpensTheChatRouteWithItsThread() {
        backend.register("Ali", "ali@example.de")
        val id = backend.postProduct("Golf VII Kombi")
        backend.register("Samira", "samira@example.de")
        launch()

        open("Golf VII Kombi")
        click(text(R.string.btn_chat))
        waitForRows { rows("chat_threads").isNotEmpty() }
        val thread = rows("chat_threads").single()
        assertEquals(id, thread.text("product_id"))
        // The route is polled after idling, so the navigation that follows thread creation can
        // finish.
        compose.waitUntil(15_000) { compose.waitForIdle(); currentRoute().startsWith(SellaVelDestination.Chat.route) }
        // The route is passed as the failure message, so a missing threadId shows the arguments
        // actually present.
        assertTrue(currentRoute(), "threadId=${thread.text("id")}" in currentRoute())
    }
}
