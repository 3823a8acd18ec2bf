// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// the callback an interstitial load reports to.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
