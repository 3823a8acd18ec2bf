/*
 * Keeps one interstitial ad in process-wide state and shows it under a cool-down and a consent
 * check. preload loads an ad for a unit id, swapping in the test unit when the id is blank. show
 * runs its checks in order (cool-down, consent, loaded ad) and calls onDone and returns on the
 * first that fails. Otherwise it attaches a full-screen callback and shows the ad. The callback
 * clears the ad on dismissal or on a failed show, and only dismissal triggers a reload of the same
 * unit.
 */
package com.sellavel.app.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.UserMessagingPlatform

object InterstitialAdManager {
    private const val TEST_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
    private const val TAG = "SellaVelAdsInterstitial"
    private const val MIN_SHOW_INTERVAL_MS = 60_000L

    /**
     * These fields are set from load and full-screen callbacks as well as from callers. Volatile
     * only makes each write visible across threads; the three fields are not updated together
     * atomically.
     */
    @Volatile private var currentAd: InterstitialAd? = null
    @Volatile private var lastShowTimestampMs: Long = 0L
    @Volatile private var preloadedAdUnitId: String? = null

    fun preload(context: Context, adUnitId: String) {
        val resolvedAdUnitId = adUnitId.ifBlank { TEST_INTERSTITIAL_AD_UNIT_ID }
        // A loaded ad for a different unit does not block this call, and a successful new load
        // replaces it.
        if (currentAd != null && preloadedAdUnitId == resolvedAdUnitId) {
            Log.d(TAG, "preload: already loaded unit=$resolvedAdUnitId; skipping")
            return
        }

        Log.d(TAG, "preload: requesting unit=$resolvedAdUnitId")
        try {
            InterstitialAd.load(
                context,
                resolvedAdUnitId,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(TAG, "preload: onAdLoaded unit=${resolvedAdUnitId.takeLast(8)}")
                        currentAd = ad
                        preloadedAdUnitId = resolvedAdUnitId
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.w(TAG, "preload: onAdFailedToLoad code=${error.code} msg=${error.message?.take(120)}")
                        currentAd = null
                        preloadedAdUnitId = null
                    }
                },
            )
        } catch (throwable: Throwable) {
            Log.w(TAG, "preload: threw ${throwable::class.java.simpleName}: ${throwable.message?.take(120)}")
            currentAd = null
            preloadedAdUnitId = null
        }
    }

    fun show(activity: Activity, onDone: () -> Unit) {
        val ad = currentAd
        val nowMs = System.currentTimeMillis()
        // The cool-down applies only after at least one ad has been shown. For example, if the
        // last show was 10,000 ms ago, remaining is (60,000 − 10,000) / 1,000 = 50 s.
        if (ad != null && lastShowTimestampMs > 0L && nowMs - lastShowTimestampMs < MIN_SHOW_INTERVAL_MS) {
            val remainingSec = (MIN_SHOW_INTERVAL_MS - (nowMs - lastShowTimestampMs)) / 1_000
            Log.d(TAG, "show: skipped — cool-down active (${remainingSec}s remaining)")
            onDone()
            return
        }
        // If the consent lookup throws, ads are treated as not allowed.
        val canRequest = try {
            UserMessagingPlatform.getConsentInformation(activity).canRequestAds()
        } catch (throwable: Throwable) {
            Log.w(TAG, "show: canRequestAds() threw — defaulting to FALSE (${throwable::class.java.simpleName})")
            false
        }
        if (ad == null) {
            Log.d(TAG, "show: no pre-loaded ad; skipping")
            onDone()
            return
        }
        if (!canRequest) {
            Log.d(TAG, "show: consent 'canRequestAds'=false; skipping")
            onDone()
            return
        }

        // The unit id is captured here because dismissal clears preloadedAdUnitId before it
        // reloads.
        val refillId = preloadedAdUnitId
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "show: onAdDismissedFullScreenContent — clearing ad + refilling")
                currentAd?.fullScreenContentCallback = null
                currentAd = null
                preloadedAdUnitId = null
                if (refillId != null) preload(activity, refillId)
            }

            // A failed show clears the ad but does not reload, so only a later preload call
            // restores an ad.
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w(TAG, "show: onAdFailedToShowFullScreenContent code=${error.code} msg=${error.message?.take(120)}")
                currentAd?.fullScreenContentCallback = null
                currentAd = null
                preloadedAdUnitId = null
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "show: onAdShowedFullScreenContent — marking cool-down timestamp")
                // The cool-down starts when the ad appears on screen, not when it is dismissed.
                lastShowTimestampMs = System.currentTimeMillis()
            }
        }

        try {
            ad.show(activity)
        } catch (throwable: Throwable) {
            Log.w(TAG, "show: throw at show() — ${throwable::class.java.simpleName}: ${throwable.message?.take(120)}")
            currentAd?.fullScreenContentCallback = null
            currentAd = null
            preloadedAdUnitId = null
        }
        // onDone runs as soon as show() returns or throws, without waiting for the user to dismiss
        // the ad.
        onDone()
    }
}
