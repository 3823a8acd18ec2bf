// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: the consent form. Showing it records consent (OBTAINED)
// and reports the dismissal, with no error, on the main thread.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentForm internal constructor(private val consentInformation: ConsentInformation) {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        consentInformation.recordConsent()
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
