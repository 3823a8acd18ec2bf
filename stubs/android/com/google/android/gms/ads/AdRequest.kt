// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// an ad request, which the app builds without options.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
