package com.sellavel.app

import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app: SellaVelApplication = ApplicationProvider.getApplicationContext()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun startCreatesTheMessageChannelWithItsArabicTexts() {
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
        service.onMessageReceived(message("title" to "  ", "body" to "   "))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        service.onMessageReceived(message("title" to "رسالة جديدة", "body" to "هل ما زال متوفرًا؟"))
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(SellaVelApplication.CHANNEL_ID, posted.channelId)
        assertEquals("هل ما زال متوفرًا؟", shadowOf(posted).contentText)
    }

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
}
