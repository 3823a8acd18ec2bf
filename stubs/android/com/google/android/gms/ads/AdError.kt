// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves in a usable version:
// the error handed to a failed ad show (a code and a message).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
