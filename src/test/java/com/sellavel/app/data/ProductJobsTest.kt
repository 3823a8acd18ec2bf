/*
 * Tests listings and the features around them through the container's repositories: posting with
 * images, search by text, category, city and radius, views and recently viewed, favorites,
 * reserving, editing and deleting, seller stats, reports and search alerts. Each test first
 * registers a user with BackendRule. Listings posted through rule.postProduct belong to whoever is
 * signed in at that moment. Stored rows for reports are read directly from the backend through
 * Postgrest.
 */
package com.sellavel.app.data

import com.sellavel.app.BackendRule
import com.sellavel.app.data.model.ReportReason
import com.sellavel.app.data.model.ReportTargetType
import com.sellavel.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductJobsTest {
    @get:Rule val rule = BackendRule()
    private val products get() = rule.container.productRepository

    @Test
    fun aPostedProductCarriesItsImagesAndIsFoundByTextCategoryCityAndAmongTheRecent() = runBlocking {
        val seller = rule.register("Ali", "ali@example.de")
        // Two listings with different categories and cities, so each filter below can tell them
        // apart.
        val id = rule.postProduct("Golf VII Kombi", categoryId = "ab_autos", city = "Berlin")
        rule.postProduct("Sofa aus Leder", categoryId = "elektronik", city = "Hamburg")

        val product = products.getProduct(id)!!
        assertEquals(seller, product.seller!!.id)
        assertEquals("Ali", product.seller!!.name)
        assertEquals("ab_autos", product.category!!.id)
        // postProduct gives each listing two images.
        assertEquals(2, product.imageUrls.size)
        // The cover lives in the public product_images bucket under products/.
        assertTrue(product.coverImageUrl.contains("/storage/v1/object/public/product_images/products/"))
        // Bytes that are not an image return null instead of a URL.
        assertNull("bytes that are no image are not uploaded", products.uploadProductImage("<svg/>".toByteArray(), "x.png"))

        // The lowercase query "golf" matches "Golf VII Kombi"; a null category means no category
        // filter.
        assertEquals(listOf(id), products.searchProducts("golf", null).map { it.id })
        assertEquals(listOf(id), products.searchProducts("", "ab_autos").map { it.id })
        assertEquals(listOf(id), products.searchProducts("", null, cityFilter = "Berlin").map { it.id })
        // Text and category must both match, and the Golf listing is not in elektronik.
        assertTrue(products.searchProducts("golf", "elektronik").isEmpty())
        // Index 1, because the sofa was posted later and comes first among the recent listings.
        assertEquals(id, products.getRecentProducts()[1].id)
        assertEquals(2, products.getProductsBySeller(seller).size)
    }

    @Test
    fun searchWithinARadiusKeepsOnlyNearbyListings() = runBlocking {
        rule.register("Rami", "rami@example.de")
        val berlin = rule.postProduct("Fahrrad Berlin", lat = 52.52, lng = 13.40)
        rule.postProduct("Fahrrad München", city = "München", lat = 48.14, lng = 11.58)
        rule.postProduct("Fahrrad ohne Ort")
        // The Berlin listing is roughly 4 km from 52.50, 13.45; the Munich listing is hundreds of
        // kilometres away; the listing without coordinates is also left out of a radius search.
        assertEquals(listOf(berlin), products.searchProducts("fahrrad", null, 52.50, 13.45, 50.0).map { it.id })
        // Without a radius, all three listings match.
        assertEquals(3, products.searchProducts("fahrrad", null).size)
    }

    @Test
    fun openingAProductCountsTheViewAndListsItAsRecentlyViewed() = runBlocking {
        rule.register("Seller", "seller@example.de")
        val id = rule.postProduct("Kinderwagen")
        val buyer = rule.register("Buyer", "buyer@example.de")
        val product = products.getProduct(id)!!

        assertTrue(products.incrementView(id, buyer))
        assertEquals(1, products.getProduct(id)!!.views)
        assertTrue(rule.container.recentlyViewedRepository.markViewed(buyer, product).isSuccess)
        // A second view of the same listing must not add another entry.
        rule.container.recentlyViewedRepository.markViewed(buyer, product)
        assertEquals(listOf(id), rule.container.recentlyViewedRepository.listForUser(buyer, force = true).map { it.id })
    }

    @Test
    fun favoriteThenUnfavorite() = runBlocking {
        val seller = rule.register("Seller", "seller@example.de")
        val id = rule.postProduct("Gitarre")
        val buyer = rule.register("Buyer", "buyer@example.de")

        assertTrue(products.toggleFavorite(id, buyer, true))
        // Saving the same listing again returns false.
        assertFalse("a second save of the same listing is refused", products.toggleFavorite(id, buyer, true))
        assertTrue(products.isFavorite(id, buyer))
        assertEquals(listOf(id), products.getFavoriteProducts(buyer).map { it.id })
        // The buyer's save counts as one follower for the seller.
        assertEquals(1, rule.container.sellerStatsRepository.getStats(seller).followersCount)

        assertTrue(products.toggleFavorite(id, buyer, false))
        assertFalse(products.isFavorite(id, buyer))
        assertTrue(products.getFavoriteProducts(buyer).isEmpty())
    }

    @Test
    fun theOwnerReservesEditsAndDeletesAListing() = runBlocking {
        rule.register("Owner", "owner@example.de")
        val id = rule.postProduct("iPhone 13", price = 500.0)

        // Compared with true, so a null result also fails the test.
        assertEquals(true, products.setReserved(id, true))
        assertTrue(products.getProduct(id)!!.isReserved)
        assertTrue(products.updateProduct(id, title = "iPhone 13 Pro", price = 450.0))
        val edited = products.getProduct(id)!!
        assertEquals("iPhone 13 Pro", edited.title)
        assertEquals(450.0, edited.price, 0.0)
        // Editing the title and price keeps the reserved flag.
        assertTrue(edited.isReserved)

        assertTrue(products.deleteProduct(id))
        assertNull(products.getProduct(id))
        // A deleted listing can no longer be loaded or found by search.
        assertTrue(products.searchProducts("iphone", null).isEmpty())
    }

    @Test
    fun sellerStatsCountListingsAndTheDistinctUsersWhoSavedThem() = runBlocking {
        val seller = rule.register("Seller", "seller@example.de")
        val a = rule.postProduct("Lampe")
        val b = rule.postProduct("Tisch")
        val fan = rule.register("Fan", "fan@example.de")
        products.toggleFavorite(a, fan, true)
        products.toggleFavorite(b, fan, true)
        val other = rule.register("Other", "other@example.de")
        products.toggleFavorite(b, other, true)

        val stats = rule.container.sellerStatsRepository.getStats(seller)
        assertEquals(2, stats.listingsCount)
        // The fan saved two listings and the other user one; that is three saves but two distinct
        // users.
        assertEquals(2, stats.followersCount)
    }

    @Test
    fun reportsOfAListingAndOfAUserAreStored() = runBlocking {
        val seller = rule.register("Seller", "seller@example.de")
        val id = rule.postProduct("Uhr")
        val reporter = rule.register("Reporter", "reporter@example.de")
        val reports = rule.container.reportsRepository
        assertTrue(reports.submit(reporter, ReportTargetType.LISTING, null, id, null, ReportReason.SCAM, "Zu billig").isSuccess)
        assertTrue(reports.submit(reporter, ReportTargetType.USER, seller, null, null, ReportReason.HARASSMENT, null).isSuccess)
        // A USER report without a profile id is refused.
        assertTrue(reports.submit(reporter, ReportTargetType.USER, null, null, null, ReportReason.OTHER, null).isFailure)

        val stored = SupabaseProvider.postgrest.from("reports").select(Columns.ALL).decodeList<JsonObject>()
        // Only the two successful reports are stored, in the order they were submitted.
        assertEquals(listOf("listing" to "scam", "user" to "harassment"),
            stored.map { it["target_type"]!!.jsonPrimitive.content to it["reason"]!!.jsonPrimitive.content })
        // The user report stores the reported seller in profile_id.
        assertEquals(seller, stored[1]["profile_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun aSearchAlertIsCreatedToggledAndDeleted() = runBlocking {
        val uid = rule.register("Mona", "mona@example.de")
        val alerts = rule.container.searchAlertsRepository
        val created = alerts.create(uid, "Golf in Berlin", """{"q":"golf","city":"Berlin"}""").getOrThrow()
        // The filter JSON is stored and read back unchanged.
        assertEquals("""{"q":"golf","city":"Berlin"}""", alerts.listForUser(uid).single().filterJson)

        assertTrue(alerts.setPushEnabled(created.id, false).isSuccess)
        // Turning push off is persisted, as the fresh list shows.
        assertFalse(alerts.listForUser(uid).single().notifyPush)
        assertTrue(alerts.delete(created.id).isSuccess)
        assertTrue(alerts.listForUser(uid).isEmpty())
    }
}
