/*
 * Sets up process-wide state when the app starts: the locale applied to the base context, optional
 * ad test devices, the backend client, the dependency container, dark mode and the message
 * notification channel. attachBaseContext runs before onCreate, so the locale is applied to the
 * context first. The locale is initialised again once the application object exists. appContainer
 * is assigned only in onCreate, so reading it before then throws.
 */
package com.sellavel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.sellavel.app.data.remote.SupabaseProvider
import com.sellavel.app.di.AppContainer
import com.sellavel.app.ui.theme.DarkModeController
import com.sellavel.app.ui.theme.LocaleManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

class SellaVelApplication : Application() {

    companion object {
        /**
         * The messaging service posts to this same ID, so its notifications land in the channel
         * created here.
         */
        const val CHANNEL_ID = "al_souq_messages"

        /**
         * Advertising IDs of test devices. When the list is not empty it is
         * passed to MobileAds as the test device configuration.
         */
        private val ACTIVE_TEST_DEVICE_IDS: List<String> = emptyList()
    }

    lateinit var appContainer: AppContainer
        private set

    override fun attachBaseContext(base: Context) {
        // init gets the raw base context here, because the application's own context is not
        // attached yet.
        LocaleManager.init(base)
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        if (ACTIVE_TEST_DEVICE_IDS.isNotEmpty()) {
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder().setTestDeviceIds(ACTIVE_TEST_DEVICE_IDS).build()
            )
        }
        SupabaseProvider.init(this)
        appContainer = AppContainer(this)
        LocaleManager.init(this)
        DarkModeController.init(this)
        createNotificationChannel()
    }

    /**
     * This runs on every start without harm, because creating a channel with an existing ID does
     * not reset the importance the user chose.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.fcm_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.fcm_channel_description)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
