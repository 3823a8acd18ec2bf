/*
 * Exercises account deletion and the data export through the repositories in BackendRule's
 * container. The deletion test schedules a request, reads the only row of account_deletions
 * directly through Postgrest, then cancels the request. The export test sets up a seller's listing
 * plus the buyer's favorite, thread, message, rating and own listing, then parses the buyer's
 * export file. It checks that each section holds only the buyer's items.
 */
package com.sellavel.app.data

import com.sellavel.app.BackendRule
import com.sellavel.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun accountDeletionIsRequestedWithItsReasonAndCancelled() = runBlocking {
        // register returns the new user id and leaves that user signed in.
        val uid = rule.register("Dana", "dana@example.de")
        val user = rule.container.userRepository.getUser(uid)!!
        val deletions = rule.container.accountDeletionRepository

        // getOrThrow fails the test if the request fails; the value returned is the scheduled time
        // as a string.
        val scheduled = deletions.requestDeletion(user, "Nicht mehr nötig").getOrThrow()
        // 59L * 86400 is 5,097,600 seconds, or 59 days. The deletion must be scheduled at least
        // that far ahead, compared on the string forms of the timestamps.
        assertTrue(scheduled > java.time.Instant.now().plusSeconds(59L * 86400).toString())
        assertEquals("pending" to "Nicht mehr nötig", deletionRow().let { it["status"]!!.jsonPrimitive.content to it["reason"]!!.jsonPrimitive.content })

        // Because deletionRow uses single(), this also shows that cancelling updates the existing
        // row instead of adding a second one.
        assertTrue(deletions.cancelPending(uid))
        assertEquals("cancelled", deletionRow()["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun theExportFileHoldsTheUsersListingsFavoritesThreadsMessagesAndRatings() = runBlocking {
        val seller = rule.register("Seller", "seller@example.de")
        rule.postProduct("Stehlampe")
        val buyer = rule.register("Buyer", "buyer@example.de")
        // At this point the seller's lamp is the only listing, so single() finds it.
        val product = rule.container.productRepository.getRecentProducts().single().id
        rule.container.productRepository.toggleFavorite(product, buyer, true)
        val thread = rule.container.chatRepository.findOrCreateThread(product, buyer)!!
        rule.container.chatRepository.sendMessage(thread, buyer, "Hallo")
        rule.container.ratingRepository.submitRating(buyer, seller, product, 5, "Top")
        // Posted while the buyer is signed in, so it counts as the buyer's own listing.
        rule.postProduct("Buyer's own bike")

        val file = rule.container.exportRepository.exportAll(rule.container.userRepository.getUser(buyer)!!).getOrThrow()
        val export = Json.parseToJsonElement(file.readText()).jsonObject
        // Each section is an object whose items array is read field by field, taking the string
        // content of the given key.
        fun titles(section: String, key: String) = export[section]!!.jsonObject["items"]!!.jsonArray.map { it.jsonObject[key]!!.jsonPrimitive.content }
        // The seller's lamp is absent; only the buyer's own listing is exported.
        assertEquals(listOf("Buyer's own bike"), titles("listings", "title"))
        assertEquals(listOf(product), titles("favorites", "product_id"))
        assertEquals(listOf(thread), titles("chat_threads", "id"))
        assertEquals(listOf("Hallo"), titles("messages", "text"))
        // The number 5 reads back as "5" through jsonPrimitive.content.
        assertEquals(listOf("5"), titles("ratings_given", "stars"))
    }

    /**
     * single() requires exactly one deletion row in the table.
     */
    private suspend fun deletionRow() =
        SupabaseProvider.postgrest.from("account_deletions").select(Columns.ALL).decodeList<JsonObject>().single()
}
