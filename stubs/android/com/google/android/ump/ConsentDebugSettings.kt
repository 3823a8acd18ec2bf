// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: debug settings forcing a geography (held, not acted on:
// this stand-in always behaves as for the EEA).
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(internal val debugGeography: Int) {

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var debugGeography = 0

        fun setDebugGeography(debugGeography: Int): Builder = apply {
            this.debugGeography = debugGeography
        }

        fun build(): ConsentDebugSettings = ConsentDebugSettings(debugGeography)
    }
}
