/*
 * Checks what the app does at start and outside its screens. It covers the notification channel
 * the application creates and how the messaging service turns data pushes into notifications. It
 * also checks that a cold start by a deep link other than the login callback leaves no URI on the
 * activity's intent. Each test works on the application instance Robolectric creates, and the
 * messaging test starts Firebase by hand before creating the service.
 */
package com.sellavel.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** Drives the composition of an activity a test launches, as for every activity the tests start. */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Robolectric has already run the application's onCreate for this instance, so the channel
     * checked below exists from the start.
     */
    private val app: SellaVelApplication = ApplicationProvider.getApplicationContext()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun startCreatesTheMessageChannelWithItsArabicTexts() {
        // Fetched by the application's own CHANNEL_ID constant; a missing channel would fail at
        // the name access.
        val channel = notifications.getNotificationChannel(SellaVelApplication.CHANNEL_ID)
        assertEquals("الإشعارات", channel.name)
        assertEquals("إشعارات الرسائل الجديدة والتحديثات على إعلاناتك", channel.description)
    }

    @Test
    fun pushWithABodyPostsANotificationAndABlankOneNone() {
        // Robolectric does not install the manifest's providers as the platform does; FirebaseInitProvider starts
        // Firebase from the merged manifest's provider entry and the app's Firebase option resources.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        val service = Robolectric.setupService(SellaVelMessagingService::class.java)
        // A title and body of spaces only: no notification may be posted.
        service.onMessageReceived(message("title" to "  ", "body" to "   "))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        service.onMessageReceived(message("title" to "رسالة جديدة", "body" to "هل ما زال متوفرًا؟"))
        // single() requires exactly one notification after both messages, so the blank message
        // posted nothing.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(SellaVelApplication.CHANNEL_ID, posted.channelId)
        // The body becomes the notification's content text.
        assertEquals("هل ما زال متوفرًا؟", shadowOf(posted).contentText)
    }

    @Test
    fun aColdStartByAnotherLinkThanTheLoginCallbackKeepsNoneOfItsUri() {
        // An explicit intent to MainActivity carrying a product link, the shape of a cold start
        // from a link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sellavel://product/42"), app, MainActivity::class.java)
        // Starts as the link's URI, so assertNull passes only if the callback ran and saw the data
        // removed.
        var uriAfterCreate: Uri? = link.data
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Read once onCreate has finished, which is when the activity's handling of its
                // intent is checked.
                uriAfterCreate = activity.intent.data
                // ActivityScenario finds its activity by the launch intent's URI: hand it back.
                activity.intent = link
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Launching and closing at once is enough, since only onCreate's effect is examined.
        ActivityScenario.launch<MainActivity>(link).close()
        assertNull(uriAfterCreate)
    }

    /**
     * Builds a data-only message: each pair becomes a string extra of the bundle that
     * RemoteMessage wraps.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
}
