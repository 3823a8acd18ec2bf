// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// keeps the request configuration and reports initialisation as complete, without any network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Called once initialisation is complete; the app's listener takes no status. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @Volatile
    private var requestConfiguration: RequestConfiguration? = null

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    /** There is nothing to start, so completion is reported on the main thread straight away. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }
}
