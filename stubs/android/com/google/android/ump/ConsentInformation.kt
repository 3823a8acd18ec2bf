// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: consent that is gathered through its form. The status is
// REQUIRED until the form has been shown, then OBTAINED; it is kept in the app's SharedPreferences
// file "ump_standin", so it survives a restart.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor(internal val context: Context) {

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError?)
    }

    private val prefs = context.getSharedPreferences("ump_standin", Context.MODE_PRIVATE)

    val consentStatus: Int
        get() = prefs.getInt(KEY_STATUS, ConsentStatus.REQUIRED)

    /** The consent form can always be shown (again), as it can for a user in the EEA. */
    val isConsentFormAvailable: Boolean
        get() = true

    fun canRequestAds(): Boolean = consentStatus == ConsentStatus.OBTAINED

    /** Nothing to fetch: the stored status is current, so the update succeeds on the main thread. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    internal fun recordConsent() {
        prefs.edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply()
    }

    private companion object {
        const val KEY_STATUS = "consent_status"
    }
}
