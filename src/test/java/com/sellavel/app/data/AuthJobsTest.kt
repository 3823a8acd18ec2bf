/*
 * Tests the auth repository against BackendRule's backend: login after registration with the
 * profile loaded, a wrong password and the lockout after repeated failures, a duplicate
 * registration, logout, password reset, profile and avatar updates, and storing a push token. Most
 * tests run in runBlocking and call the repository's suspend functions directly. Results are read
 * from its state flows, such as error and currentUser. The push-token test goes through the
 * messaging service, so it polls the device_tokens table until a row appears.
 */
package com.sellavel.app.data

import com.sellavel.app.BackendRule
import com.sellavel.app.SellaVelMessagingService
import com.sellavel.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule val rule = BackendRule()
    /**
     * A getter, so it always reads the rule's current container.
     */
    private val auth get() = rule.container.authRepository

    @Test
    fun registerThenLogInLoadsTheProfileAndPrivateSettings() = runBlocking {
        val uid = rule.register("Samira", "samira@example.de", city = "Köln")
        // register signs the account in; logging out first makes the following login the real
        // subject of the test.
        auth.logout()
        assertNull(auth.currentUserId)

        assertTrue(auth.login("samira@example.de", "geheim123"))
        // Lets pending backend work finish before the user id is compared.
        rule.idle()
        assertEquals(uid, auth.currentUserId)
        // The profile is loaded explicitly before its fields are read from currentUser.
        auth.loadProfile(uid)
        assertEquals("Samira", auth.currentUser.value!!.name)
        assertEquals("Köln", auth.currentUser.value!!.city)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndRepeatedFailuresBlockWithTheCountdown() = runBlocking {
        rule.register("Omar", "omar@example.de")
        auth.logout()

        assertFalse(auth.login("omar@example.de", "falsch"))
        // The actual error is passed as the assertion message, so a failure shows what the server
        // said.
        assertTrue(auth.error.value!!, auth.error.value!!.contains("Invalid login credentials"))
        // Five more failures, six in all, trigger the block that the next assertion shows.
        repeat(5) { auth.login("omar@example.de", "falsch") }
        // 5 minutes less the moments the attempts took, counted down in whole minutes.
        assertEquals("محاولات كثيرة جدًا (login). حاول مرة أخرى بعد ٤ دقائق.", auth.error.value)
        // Blocked: even the right password is refused until the countdown ends.
        assertFalse(auth.login("omar@example.de", "geheim123"))
        // The refused correct password leaves nobody signed in.
        assertNull(auth.currentUserId)
    }

    @Test
    fun theTestAccountsWordsSignNobodyInWhereTheBuildSetsNoTestPassword() = runBlocking {
        assertFalse(auth.login("tester", "<test-account-password>"))
        assertNull(auth.currentUserId)
    }

    @Test
    fun registeringTakenEmailShowsTheServersError() = runBlocking {
        rule.register("Lina", "lina@example.de")
        auth.logout()
        // Same email as the registered account, so the server refuses it.
        assertFalse(auth.register("Lina 2", "lina@example.de", "geheim123", "", ""))
        assertTrue(auth.error.value!!, auth.error.value!!.contains("User already registered"))
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndOnDisk() = runBlocking {
        rule.register("Yusuf", "yusuf@example.de")
        auth.logout()
        // Lets pending backend work finish before the cleared state is read.
        rule.idle()
        assertNull(auth.currentUserId)
        assertNull(auth.currentUser.value)
        // The stored session is gone from the supabase_session preferences as well as from memory.
        assertNull(rule.app.getSharedPreferences("supabase_session", 0).getString("session", null))
    }

    @Test
    fun passwordResetIsRequestedAndANewPasswordSignsIn() = runBlocking {
        rule.register("Nour", "nour@example.de")
        assertTrue(auth.requestPasswordReset("nour@example.de"))
        assertEquals(listOf("nour@example.de"), rule.backend.recoveryRequests)

        // Succeeds because the registered account is still signed in here; no logout comes in
        // between.
        assertTrue(auth.updatePassword("neuesPasswort1"))
        auth.logout()
        // The old password is refused after the change, and the new one works.
        assertFalse(auth.login("nour@example.de", "geheim123"))
        assertTrue(auth.login("nour@example.de", "neuesPasswort1"))
    }

    @Test
    fun profileUpdateAndAvatarUploadReachTheProfile() = runBlocking {
        val uid = rule.register("Karim", "karim@example.de")
        // The map's keys are the profile fields to change.
        assertTrue(auth.updateProfile(mapOf("name" to "Karim A.", "phone" to "+49 40 5555", "city" to "Hamburg")))
        val png = BackendRule.PNG
        // Returns the public URL, or null on failure, which !! turns into a test failure.
        val url = rule.container.userRepository.uploadAvatar(uid, png, "me.png", "image/png")!!

        val user = rule.container.userRepository.getUser(uid)!!
        assertEquals("Karim A.", user.name)
        assertEquals(url, user.avatarUrl)
        assertTrue(url.startsWith("http://127.0.0.1:54321/storage/v1/object/public/avatars/"))
        // Downloading the URL over HTTP must return exactly the uploaded bytes.
        assertEquals(png.toList(), java.net.URL(url).readBytes().toList())
        // The new city becomes visible in currentUser only after the profile is reloaded.
        auth.loadProfile(uid)
        assertEquals("Hamburg", auth.currentUser.value!!.city)
    }

    @Test
    fun aNewPushTokenIsStoredForTheSignedInUser() {
        val uid = rule.register("Hana", "hana@example.de")
        // setupService creates the service. Its onNewToken stores the token without blocking this
        // call, hence the polling below.
        Robolectric.setupService(SellaVelMessagingService::class.java).onNewToken("fcm-token-1")
        val rows = waitFor {
            // takeIf yields null while the table is still empty, which keeps waitFor polling.
            runBlocking { SupabaseProvider.postgrest.from("device_tokens").select(Columns.ALL).decodeList<kotlinx.serialization.json.JsonObject>() }
                .takeIf { it.isNotEmpty() }
        }
        assertEquals(uid, rows.single()["user_id"]!!.jsonPrimitive.content)
        assertEquals("fcm-token-1", rows.single()["token"]!!.jsonPrimitive.content)
    }

    /**
     * Reads up to 50 times at 100 ms intervals, about 5 s in all. The first non-null value returns
     * from waitFor through the inline repeat and let; otherwise the test fails with an error.
     */
    private fun <T> waitFor(read: () -> T?): T {
        repeat(50) { read()?.let { return it }; Thread.sleep(100) }
        error("not reached in time")
    }
}
