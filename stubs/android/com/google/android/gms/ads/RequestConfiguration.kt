// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// the request configuration, which only carries the test device ids the app sets.
package com.google.android.gms.ads

class RequestConfiguration private constructor(internal val testDeviceIds: List<String>) {

    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>): Builder = apply {
            this.testDeviceIds = testDeviceIds.toList()
        }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}
