/*
 * Tests the location repository's city search and reverse geocoding. The first test uses
 * Robolectric's default Geocoder. The second installs OfflineGeocoder, whose name lookups always
 * end in the error callback. Both expect the same Berlin result, as the test names say, from the
 * Nominatim fallback.
 */
package com.sellavel.app.data

import android.location.Geocoder
import com.sellavel.app.BackendRule
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    @get:Rule val rule = BackendRule()
    private val location get() = rule.container.locationRepository

    @Test
    fun citySearchAndReverseGeocodingFallBackToNominatim() = runBlocking {
        val found = location.searchCities(rule.app, "برل")
        assertEquals(listOf("برلين، ألمانيا"), found.map { it.toString() })
        // The latitude must lie within 0.001 of 52.52.
        assertEquals(52.52, found.single().lat, 0.001)

        // Returns null when nothing is found, which !! turns into a test failure.
        val near = location.reverseGeocode(rule.app, 53.55, 10.0)!!
        assertEquals("هامبورغ", near.nameAr)
        assertEquals(53.55, near.lat, 0.0)
    }

    @Test @Config(shadows = [OfflineGeocoder::class])
    fun citySearchFallsBackToNominatimWhenTheGeocoderReportsAnError() = runBlocking {
        // withTimeout turns a lookup that never answers into a failure after 10 s instead of a
        // hung test.
        val found = withTimeout(10_000) { location.searchCities(rule.app, "برل") }
        assertEquals(listOf("برلين، ألمانيا"), found.map { it.toString() })
    }

    /** A device's geocoder without its backend: every name lookup ends in its error callback. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        /**
         * Replaces Geocoder's listener-based getFromLocationName, so every name search reports the
         * error "offline".
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onError("offline")
    }
}
