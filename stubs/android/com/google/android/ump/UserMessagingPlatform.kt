// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: hands out the process-wide consent state and loads the
// consent form, without network; callbacks arrive on the main thread.
package com.google.android.ump

import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError?)
    }

    private var consentInformation: ConsentInformation? = null

    /**
     * One instance per process. It is bound to the application context; a new application
     * (as in each Robolectric test) gets a new instance over its own SharedPreferences.
     */
    @JvmStatic
    @Synchronized
    fun getConsentInformation(context: Context): ConsentInformation {
        val appContext = context.applicationContext
        consentInformation?.let { if (it.context === appContext) return it }
        return ConsentInformation(appContext).also { consentInformation = it }
    }

    /** The form is always available here, so loading always succeeds. */
    @JvmStatic
    fun loadConsentForm(
        context: Context,
        onSuccess: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener,
    ) {
        val form = ConsentForm(getConsentInformation(context))
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentFormLoadSuccess(form) }
    }
}
