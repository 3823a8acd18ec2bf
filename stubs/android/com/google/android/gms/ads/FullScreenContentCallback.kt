// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// the callback a full-screen ad reports to while it is shown; the app overrides all three methods.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
