package com.sellavel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sellavel.app.data.remote.SupabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val TAG = "SellaVelFCM"

class SellaVelMessagingService : FirebaseMessagingService() {

    // Scope for background network calls.
    // SupervisorJob ensures a single failed registration doesn't cancel future ones.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---------------------------------------------------------------------------
    // Called when a push message is received.
    // ---------------------------------------------------------------------------
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Confirm Firebase is initialized before handling the message.
        // If this ever fails, push notifications silently do nothing — log it loudly.
        try {
            // getInstance throws IllegalStateException when the default Firebase app was never
            // initialised; the message is then dropped and no notification is posted.
            val app = FirebaseApp.getInstance()
            if (BuildConfig.DEBUG) Log.i(TAG, "Push received via Firebase app: ${app.name}")
        } catch (e: IllegalStateException) {
            Log.e(TAG, "FirebaseApp is NOT initialized! Push notifications cannot work. " +
                "You must: (1) drop google-services.json into app/, " +
                "(2) uncomment the google-services plugin in BOTH build.gradle.kts files, " +
                "(3) sync Gradle + rebuild.", e)
            return
        }

        // Prefer "data" keys for title/body.
        // Fall back to the standard "notification" keys if data is absent.
        val title = message.data["title"]
            ?: message.notification?.title
            ?: getString(R.string.app_name)
        // The empty-string fallback means a message with neither a data body nor a notification
        // body ends up posting nothing.
        val body  = message.data["body"]
            ?: message.notification?.body
            ?: ""

        // Blank or whitespace-only bodies post no notification, even when a title is present.
        if (body.isNotBlank()) {
            showNotification(title, body)
        }
    }

    // ---------------------------------------------------------------------------
    // Called by Firebase whenever a new device token is issued.
    // ---------------------------------------------------------------------------
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 15 characters of the token reach the log.
        if (BuildConfig.DEBUG) Log.i(TAG, "New FCM token issued: ${token.take(15)}...")
        registerTokenWithSupabase(token)
    }

    /**
     * Inserts the FCM token for the signed-in user into `device_tokens` on the Supabase backend.
     */
    private fun registerTokenWithSupabase(token: String) {
        serviceScope.launch {
            try {
                // The token is tied to the current session's user; with no session it is skipped
                // and not kept for a later attempt.
                val userId = SupabaseProvider.auth.currentSessionOrNull()?.user?.id
                if (userId == null) {
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "FCM token received but no user is logged in — skipping registration")
                    }
                    return@launch
                }
                // Each call inserts a new row; this method does not look up tokens already stored
                // for the user.
                SupabaseProvider.postgrest.from("device_tokens").insert(
                    buildJsonObject {
                        put("user_id", userId)
                        put("token", token)
                    }
                )
                if (BuildConfig.DEBUG) Log.i(TAG, "FCM token registered for user $userId")
            } catch (e: Exception) {
                // Failures are logged and swallowed, so onNewToken never sees them.
                Log.e(TAG, "Failed to register FCM token", e)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Builds and posts the system notification.
    // ---------------------------------------------------------------------------
    private fun showNotification(title: String, body: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same ID, name and description as the channel built in SellaVelApplication, so re-creating
        // it leaves the existing channel as it is.
        val channel = NotificationChannel(
            SellaVelApplication.CHANNEL_ID,
            getString(R.string.fcm_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = getString(R.string.fcm_channel_description) }
        manager.createNotificationChannel(channel) // no-op if channel already exists

        val notification = NotificationCompat.Builder(this, SellaVelApplication.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Truncating the millisecond clock to Int keeps its low 32 bits; two messages posted in
        // the same millisecond share an ID, and the later replaces the earlier.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
