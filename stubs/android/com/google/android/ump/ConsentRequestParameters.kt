// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: the parameters of a consent info update (held, not acted on).
package com.google.android.ump

class ConsentRequestParameters private constructor(
    internal val tagForUnderAgeOfConsent: Boolean,
    internal val consentDebugSettings: ConsentDebugSettings?,
) {

    class Builder {
        private var tagForUnderAgeOfConsent = false
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder = apply {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent
        }

        fun setConsentDebugSettings(consentDebugSettings: ConsentDebugSettings): Builder = apply {
            this.consentDebugSettings = consentDebugSettings
        }

        fun build(): ConsentRequestParameters =
            ConsentRequestParameters(tagForUnderAgeOfConsent, consentDebugSettings)
    }
}
