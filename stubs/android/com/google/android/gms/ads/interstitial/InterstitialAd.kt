// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// an interstitial ad that always loads (asynchronously, on the main thread, without network) and
// whose show() reports "shown" and then "dismissed" to its FullScreenContentCallback.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        handler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            val ad = InterstitialAd()
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(ad) }
        }
    }
}
