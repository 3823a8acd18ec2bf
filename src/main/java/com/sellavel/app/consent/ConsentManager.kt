package com.sellavel.app.consent

import android.app.Activity
import android.util.Log
import com.sellavel.app.BuildConfig
import com.sellavel.app.data.SettingsRepository
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * UMP (User Messaging Platform) consent flow. Requests the current consent
 * status, shows the consent form when it is required, mirrors the SDK's
 * `canRequestAds()` result into [SettingsRepository.setAdPersonalization]
 * and then initialises the Mobile Ads SDK.
 */
object ConsentManager {

    /**
     * Request a consent info update, show the form if required, then
     * initialise the Mobile Ads SDK.
     *
     * @param activity Hosting activity for the consent form.
     * @param settingsRepository Receives the `canRequestAds()` result once
     *  consent resolves (form dismissed, or status NOT_REQUIRED / OBTAINED).
     * @param onComplete Fired after `MobileAds.initialize` completes.
     */
    fun gatherConsent(
        activity: Activity,
        settingsRepository: SettingsRepository,
        onComplete: () -> Unit = {},
    ) {
        // Built fresh on every call. In DEBUG builds it forces EEA geography, so the REQUIRED
        // branch below can be reached on any device.
        val params = buildRequestParameters(activity)
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        // Success and failure both end by initialising Mobile Ads, so a failed consent update
        // never stops ads from initialising.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Success — read the cached status from the SDK and branch.
                onConsentInfoUpdated(activity, settingsRepository, onComplete)
            },
            { formError: FormError? ->
                // Update failed: still initialise Mobile Ads so the app is
                // not blocked waiting for consent.
                if (BuildConfig.DEBUG) {
                    Log.w(
                        TAG,
                        "UMP requestConsentInfoUpdate failed: ${formError?.message?.take(120)}",
                    )
                }
                // This path does not call mirrorDecision. The stored ad-personalization value
                // stays as it was, which is null on a first launch.
                MobileAds.initialize(activity) { onComplete() }
            },
        )
    }

    /**
     * Settings → "Privacy Options" link target. Loads and shows the consent
     * form so users can change a previous choice. Completes immediately when
     * no form is available.
     */
    fun showPrivacyOptionsForm(
        activity: Activity,
        settingsRepository: SettingsRepository,
        onComplete: () -> Unit = {},
    ) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // With no form to show, onComplete runs straight away and the stored decision is left
        // untouched.
        if (!consentInformation.isConsentFormAvailable) {
            if (BuildConfig.DEBUG) {
                Log.i(
                    TAG,
                    "showPrivacyOptionsForm: no form available " +
                        "(status=${consentInformation.consentStatus})",
                )
            }
            onComplete()
            return
        }
        // Unlike gatherConsent, this path never calls MobileAds.initialize. Every outcome still
        // reaches onComplete exactly once.
        UserMessagingPlatform.loadConsentForm(
            activity,
            { form: ConsentForm ->
                form.show(activity) {
                    // Dismissal — re-mirror the cached canRequestAds() to
                    // pick up any revoke / re-grant the user just made.
                    mirrorDecision(activity, settingsRepository)
                    onComplete()
                }
            },
            { formError: FormError? ->
                if (BuildConfig.DEBUG) {
                    Log.w(
                        TAG,
                        "loadConsentForm (privacy options) failed: " +
                            "${formError?.message?.take(120)}",
                    )
                }
                // A load failure leaves the stored decision unchanged.
                onComplete()
            },
        )
    }

    private fun buildRequestParameters(activity: Activity): ConsentRequestParameters {
        val builder = ConsentRequestParameters.Builder()
            // Users are not tagged as under the age of consent.
            .setTagForUnderAgeOfConsent(false)
        // Production builds get no debug settings, so the SDK uses the device's real geography.
        if (BuildConfig.DEBUG) {
            // Force EEA geography during DEBUG so the consent form renders
            // for testers regardless of device region. Production builds
            // skip the debug override entirely.
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build()
            builder.setConsentDebugSettings(debugSettings)
        }
        return builder.build()
    }

    private fun onConsentInfoUpdated(
        activity: Activity,
        settingsRepository: SettingsRepository,
        onComplete: () -> Unit,
    ) {
        // The status read here is the one the SDK cached during the update that just succeeded.
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.OBTAINED -> {
                // User already granted consent on a previous launch — TCF
                // string is cached by the SDK. No form needed.
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "UMP status=OBTAINED — using cached TCF string, no new form")
                }
                // mirrorDecision runs synchronously before initialize. The stored flag is
                // therefore updated before onComplete fires.
                mirrorDecision(activity, settingsRepository)
                MobileAds.initialize(activity) { onComplete() }
            }

            ConsentInformation.ConsentStatus.REQUIRED -> {
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "UMP status=REQUIRED — loading + showing consent form")
                }
                // REQUIRED with no form available: ads are initialised without mirroring, so the
                // stored decision keeps its previous value.
                if (!consentInformation.isConsentFormAvailable) {
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "UMP status=REQUIRED but isConsentFormAvailable=false — falling through")
                    }
                    MobileAds.initialize(activity) { onComplete() }
                    return
                }
                UserMessagingPlatform.loadConsentForm(
                    activity,
                    { form: ConsentForm ->
                        form.show(activity) {
                            // Form dismissed — re-mirror so the cache
                            // reflects the user's actual decision.
                            mirrorDecision(activity, settingsRepository)
                            // Mirroring happens only after dismissal, so canRequestAds() reflects
                            // the choice just made.
                            MobileAds.initialize(activity) { onComplete() }
                        }
                    },
                    { formError: FormError? ->
                        if (BuildConfig.DEBUG) {
                            Log.w(
                                TAG,
                                "loadConsentForm (cold-start) failed: ${formError?.message?.take(120)}",
                            )
                        }
                        // A form load failure initialises ads without recording a decision.
                        MobileAds.initialize(activity) { onComplete() }
                    },
                )
            }

            ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                // Consent is not required in this region; the mirror
                // records the SDK's canRequestAds() result.
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "UMP status=NOT_REQUIRED — EEA not in scope, mobile ads init immediately")
                }
                mirrorDecision(activity, settingsRepository)
                MobileAds.initialize(activity) { onComplete() }
            }

            ConsentInformation.ConsentStatus.UNKNOWN -> {
                // Should not happen after a successful update, but fall
                // through to MobileAds init so the user is never stranded.
                if (BuildConfig.DEBUG) {
                    Log.w(TAG, "UMP status=UNKNOWN post-success — treating as NOT_REQUIRED fallback")
                }
                // Unlike OBTAINED and NOT_REQUIRED, this branch does not call mirrorDecision.
                MobileAds.initialize(activity) { onComplete() }
            }

            else -> {}
        }
    }

    /**
     * Mirror [UserMessagingPlatform.getConsentInformation]'s
     * `canRequestAds()` result into [SettingsRepository.setAdPersonalization].
     */
    private fun mirrorDecision(activity: Activity, settingsRepository: SettingsRepository) {
        // canRequestAds() is read at call time from the SDK's cache, so calling this after a form
        // dismissal picks up the new choice.
        val canRequestAds = UserMessagingPlatform.getConsentInformation(activity).canRequestAds()
        settingsRepository.setAdPersonalization(canRequestAds)
    }

    private const val TAG = "SellaVelConsent"
}
