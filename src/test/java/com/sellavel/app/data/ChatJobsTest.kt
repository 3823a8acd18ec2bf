/*
 * Tests chat threads, deal closing and ratings between a seller and a buyer. sellerAndBuyer must
 * run first in each test. It registers the seller, posts a listing as the seller, then registers
 * the buyer, which leaves the buyer signed in. Steps that must act as the seller first call
 * rule.switchTo with the seller's email. Results come from the chat, deal and rating repositories
 * in the rule's container.
 */
package com.sellavel.app.data

import com.sellavel.app.BackendRule
import com.sellavel.app.data.model.DealStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val rule = BackendRule()
    private val chats get() = rule.container.chatRepository
    private val deals get() = rule.container.dealRepository

    /**
     * Filled in by sellerAndBuyer; reading one before that call throws.
     */
    private lateinit var seller: String
    private lateinit var buyer: String
    private lateinit var product: String

    /**
     * The order matters: the listing is posted while the seller is signed in, and the buyer is the
     * signed-in user afterwards.
     */
    private fun sellerAndBuyer() {
        seller = rule.register("Verkäufer", "seller@example.de")
        product = rule.postProduct("Kamera")
        buyer = rule.register("Käufer", "buyer@example.de")
    }

    @Test
    fun aThreadFromAProductCarriesMessagesUnreadCountsAndImages() = runBlocking {
        sellerAndBuyer()
        val thread = chats.findOrCreateThread(product, buyer)!!
        // A second call for the same listing and buyer returns the existing thread instead of
        // creating another.
        assertEquals(thread, chats.findOrCreateThread(product, buyer))
        assertTrue(chats.sendMessage(thread, buyer, "Ist die Kamera noch da?"))
        val image = chats.uploadChatImage(BackendRule.PNG, "foto.png")!!
        // An image-only message with empty text.
        assertTrue(chats.sendMessage(thread, buyer, "", image))

        // Signs in as the seller so that the following reads run as that user.
        rule.switchTo("seller@example.de")
        val listed = chats.getThreadsForUser(seller).single()
        assertEquals(thread, listed.id)
        assertEquals("Kamera", listed.product!!.title)
        assertEquals("Verkäufer", listed.seller!!.name)
        // Both of the buyer's messages are unread for the seller.
        assertEquals(2, chats.getUnreadMessageCount(seller))
        // Messages come back in the order they were sent; the second one carries the image URL.
        assertEquals(listOf("Ist die Kamera noch da?", ""), chats.getMessages(thread).map { it.content })
        assertEquals(image, chats.getMessages(thread)[1].imageUrl)

        assertTrue(chats.markThreadAsRead(thread, seller))
        assertEquals(0, chats.getUnreadMessageCount(seller))
        assertTrue(chats.sendMessage(thread, seller, "Ja, noch da."))
        // The seller's reply counts as unread for the buyer.
        assertEquals(1, chats.getUnreadMessageCount(buyer))
    }

    @Test
    fun aDealRequestedByTheBuyerIsSeenByTheSellerConfirmedAndThenOpensRating() = runBlocking {
        sellerAndBuyer()
        val requested = deals.requestDealClose(product, buyer, seller)!!
        assertEquals(DealStatus.PENDING.raw, requested.status)
        // A pending deal does not yet allow rating.
        assertFalse(deals.isDealValidForRating(requested))

        rule.switchTo("seller@example.de")
        assertEquals(requested.id, deals.listPendingForUser(seller).single().id)
        assertTrue(deals.confirmDealClose(requested.id))
        val confirmed = deals.getDealFor(product, buyer)!!
        assertEquals(DealStatus.CONFIRMED.raw, confirmed.status)
        assertTrue(deals.isDealValidForRating(confirmed))
        // A current time far in the future lies outside the rating window, so the same confirmed
        // deal no longer qualifies.
        assertFalse("the rating window closes", deals.isDealValidForRating(confirmed, nowEpochSec = Long.MAX_VALUE / 2))
        assertTrue("a confirmed deal is no longer pending", deals.listPendingForUser(buyer).isEmpty())
    }

    @Test
    fun aCancelledDealStaysCancelledForBoth() = runBlocking {
        sellerAndBuyer()
        val requested = deals.requestDealClose(product, buyer, seller)!!
        assertTrue(deals.cancelDealClose(requested.id))
        assertEquals(DealStatus.CANCELLED.raw, deals.getDealFor(product, buyer)!!.status)
        // Its result is ignored; the status below shows that confirming had no effect on the
        // cancelled deal.
        deals.confirmDealClose(requested.id)
        assertEquals("only a pending deal can be confirmed", DealStatus.CANCELLED.raw, deals.getDealFor(product, buyer)!!.status)
    }

    @Test
    fun aRatingIsReadBackReplacedOnResubmitAndCountsForTheSeller() = runBlocking {
        sellerAndBuyer()
        val ratings = rule.container.ratingRepository
        assertNull(ratings.getExistingRating(buyer, seller, product))
        assertTrue(ratings.submitRating(buyer, seller, product, 4, "  Alles gut  "))
        // Resubmitting for the same buyer, seller and listing replaces the first rating.
        assertTrue(ratings.submitRating(buyer, seller, product, 5, "Sehr gut"))

        val rating = ratings.getExistingRating(buyer, seller, product)!!
        assertEquals(5, rating.stars)
        assertEquals("Sehr gut", rating.comment)
        val profile = rule.container.userRepository.getUser(seller)!!
        // A count of 1 with an average of 5.0 shows that the replaced rating of 4 no longer
        // counts.
        assertEquals(1, profile.ratingCount)
        assertEquals(5.0, profile.rating, 0.0)
    }
}
