/*
 * Searches for cities by name, turns coordinates into a city, gets the device's current position,
 * and measures great-circle distance. Name search and reverse lookup both try the platform
 * Geocoder in two locales and then fall back to an HTTP query against a Nominatim server, turning
 * each hit into a CityEntry. Position lookup tries four sources in turn: a recent cached fix, a
 * one-shot request on API 30+, a legacy single update, and finally a cached fix of any age. Each
 * Geocoder and location callback is wrapped in suspendCancellableCoroutine and guarded by
 * isActive, so a late callback never resumes twice. reverseGeocode writes each result into an
 * in-memory map that findCity reads, so findCity returns only what cacheCity has stored.
 */
package com.sellavel.app.data.remote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import com.sellavel.app.BuildConfig
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Location repository — city detection + geocoding.
 * Async geocoder callbacks (API 33+) are wrapped in suspendCancellableCoroutine,
 * with a blocking fallback on older versions.
 */
class LocationRepository {

    // City cache keyed by the entry's display string
    private val _cityCache = mutableMapOf<String, CityEntry>()

    /**
     * City search returning up to [limit] results.
     * Strategy:
     *  1. Geocoder (Arabic, then English if more results are needed)
     *  2. Nominatim fallback if Geocoder returns nothing
     * Returns empty for queries shorter than 2 chars.
     */
    suspend fun searchCities(context: Context, query: String, limit: Int = 8): List<CityEntry> =
        withContext(Dispatchers.IO) {
            // A query such as " a " trims to one character and returns an empty list without any
            // lookup.
            val q = query.trim()
            if (q.length < 2) return@withContext emptyList()

            // Entries are keyed by rounded coordinates, so the same place from both locales is
            // counted once. A later entry replaces the value but keeps the slot of the first one,
            // so Arabic results keep their order ahead of English ones.
            val seen = LinkedHashMap<String, CityEntry>()

            // 1) Android Geocoder (Arabic, then English)
            try {
                val arGeocoder = Geocoder(context, Locale("ar"))
                val arLocs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The isActive guard stops a late callback from resuming an already cancelled
                    // continuation. A reported error counts as no result, so the fallbacks still run.
                    suspendCancellableCoroutine<List<Address>> { cont ->
                        arGeocoder.getFromLocationName(q, limit, object : Geocoder.GeocodeListener {
                            override fun onGeocode(results: MutableList<Address>) { if (cont.isActive) cont.resume(results) }
                            override fun onError(errorMessage: String?) { if (cont.isActive) cont.resume(emptyList()) }
                        })
                    }
                } else arGeocoder.getFromLocationName(q, limit) ?: emptyList()

                // Addresses that toCityEntry rejects (no usable name, or coordinates of 0,0) are
                // skipped.
                for (loc in arLocs) {
                    val entry = loc.toCityEntry() ?: continue
                    seen[entry.key()] = entry
                }
            } catch (_: Exception) {}

            // The English pass runs only when Arabic gave fewer than limit distinct places. With
            // limit 8 and 5 Arabic hits, up to 8 English hits are merged, and take(limit) below
            // trims the total back to 8.
            if (seen.size < limit) {
                try {
                    val enGeocoder = Geocoder(context, Locale.ENGLISH)
                    val enLocs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        suspendCancellableCoroutine<List<Address>> { cont ->
                            enGeocoder.getFromLocationName(q, limit, object : Geocoder.GeocodeListener {
                                override fun onGeocode(results: MutableList<Address>) { if (cont.isActive) cont.resume(results) }
                                override fun onError(errorMessage: String?) { if (cont.isActive) cont.resume(emptyList()) }
                            })
                        }
                    } else enGeocoder.getFromLocationName(q, limit) ?: emptyList()

                    for (loc in enLocs) {
                        val entry = loc.toCityEntry() ?: continue
                        seen[entry.key()] = entry
                    }
                } catch (_: Exception) {}
            }

            // Any Geocoder hit returns here, so Nominatim is reached only when both passes found
            // nothing, including when both threw.
            if (seen.isNotEmpty()) return@withContext seen.values.take(limit)

            // 2) Nominatim (OSM) fallback — only if Geocoder found nothing
            try {
                // nominatimSearch catches its own failures and returns an empty list, so this can
                // leave seen empty.
                val nominatim = nominatimSearch(q, limit)
                for (entry in nominatim) seen[entry.key()] = entry
            } catch (_: Exception) {}

            seen.values.take(limit)
        }

    /**
     * The name falls back from locality to sub-admin area, admin area and then postal code. The
     * name fills both name fields and the country fills both country fields; a missing country
     * becomes "".
     */
    private fun Address.toCityEntry(): CityEntry? {
        val city = locality ?: subAdminArea ?: adminArea ?: postalCode ?: return null
        val cc = countryName ?: ""
        val lat = latitude; val lng = longitude
        // Exactly 0,0 is treated as no coordinates rather than as a real place.
        if (lat == 0.0 && lng == 0.0) return null
        return CityEntry(city, city, cc, cc, lat, lng)
    }

    /**
     * Rounds to 4 decimals, about 11 m of latitude, so 30.04441,31.23571 and 30.04444,31.23574
     * both give "30.0444,31.2357" and merge. The format uses the default locale's decimal
     * separator.
     */
    private fun CityEntry.key(): String = "%.4f,%.4f".format(lat, lng)

    /** Nominatim /search endpoint with timeout (short) */
    private suspend fun nominatimSearch(query: String, limit: Int): List<CityEntry> =
        withContext(Dispatchers.IO) {
            try {
                // The query is URL-encoded. The server is asked for address details and for names
                // in Arabic, then English.
                val url = "${BuildConfig.NOMINATIM_URL}/search?q=" +
                    java.net.URLEncoder.encode(query, "UTF-8") +
                    "&format=json&addressdetails=1&limit=$limit&accept-language=ar,en"
                val conn = java.net.URL(url).openConnection()
                conn.setRequestProperty("User-Agent", "Al-Souq-Android/1.0")
                // Connecting and each read are capped at 4 s. A timeout throws and is caught
                // below, giving an empty list.
                conn.connectTimeout = 4000; conn.readTimeout = 4000
                val json = conn.getInputStream().bufferedReader().use { it.readText() }
                val arr = org.json.JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.getJSONObject(i)
                    // Results without an address object are dropped.
                    val addr = obj.optJSONObject("address") ?: return@mapNotNull null
                    // optString yields "" for a missing key, so the name falls back from city to
                    // town, village, county and state. If all of them are blank, the entry is
                    // dropped.
                    val city = addr.optString("city").ifBlank { addr.optString("town") }
                        .ifBlank { addr.optString("village") }.ifBlank { addr.optString("county") }
                        .ifBlank { addr.optString("state") }.ifBlank { return@mapNotNull null }
                    val cc = addr.optString("country", "")
                    // Nominatim returns lat and lon as strings. A value that fails to parse drops
                    // the entry instead of producing 0.0.
                    val lat = obj.optString("lat").toDoubleOrNull() ?: return@mapNotNull null
                    val lng = obj.optString("lon").toDoubleOrNull() ?: return@mapNotNull null
                    CityEntry(city, city, cc, cc, lat, lng)
                }
            } catch (_: Exception) { emptyList() }
        }

    /**
     * Matches only the exact string that cacheCity used as the key, which is the entry's
     * toString().
     */
    fun findCity(displayString: String): CityEntry? = _cityCache[displayString]

    fun cacheCity(entry: CityEntry) {
        // A later entry with the same string replaces the earlier one. Writes come from here and
        // from reverseGeocode.
        _cityCache[entry.toString()] = entry
    }

    /** Check if any location permission is granted */
    fun hasLocationPermission(context: Context): Boolean {
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Either coarse or fine permission is enough; this does not check which one.
        return coarse == PackageManager.PERMISSION_GRANTED || fine == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Get the current location.
     * Strategy:
     * 1. Use a last known location if it is less than 1 min old
     * 2. On API 30+, request the current location (Network, then GPS)
     * 3. Request a single legacy update (Network, then GPS)
     * 4. Only use last known of any age as ultimate fallback if all requests fail
     */
    suspend fun getCurrentLocation(context: Context): Location? = withContext(Dispatchers.IO) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Step 1 — check if we have a recent location (< 1 min old, judged by time)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (lm.isProviderEnabled(provider)) {
                try {
                    val last = lm.getLastKnownLocation(provider)
                    if (last != null && (System.currentTimeMillis() - last.time) < 60_000) {
                        Log.i("SellaVelLocation", "Using fresh last known location from $provider")
                        return@withContext last
                    }
                } catch (_: SecurityException) {}
            }
        }

        // Step 2 (Modern) — API 30+ getCurrentLocation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Network is tried before GPS because it usually answers faster indoors. Disabled
            // providers are left out.
            val providers = mutableListOf<String>()
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER)
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER)

            for (provider in providers) {
                try {
                    Log.i("SellaVelLocation", "Trying getCurrentLocation API on $provider")
                    // Each provider gets 10 s, so this step can take up to 20 s. When the timeout
                    // expires, invokeOnCancellation below cancels the platform request.
                    val loc = withTimeoutOrNull(10_000L) {
                        suspendCancellableCoroutine<Location?> { cont ->
                            val cancellationSignal = android.os.CancellationSignal()
                            cont.invokeOnCancellation { cancellationSignal.cancel() }
                            // The callback runs on the main executor and may pass null. A null
                            // result, like a timeout, falls through to the next provider.
                            lm.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
                                if (cont.isActive) cont.resume(location)
                            }
                        }
                    }
                    if (loc != null) return@withContext loc
                } catch (e: Exception) {
                    Log.w("SellaVelLocation", "Modern API failed for $provider: ${e.message}")
                }
            }
        }

        // Step 3 (Fallback) — Legacy requestSingleUpdate (Network then GPS)
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            if (lm.isProviderEnabled(provider)) {
                try {
                    Log.i("SellaVelLocation", "Requesting fresh location from $provider (legacy)...")
                    // Network gets 8 s and GPS 12 s, so this step waits at most 20 s in total.
                    val timeout = if (provider == LocationManager.NETWORK_PROVIDER) 8000L else 12000L
                    val fresh = requestSingleUpdateWithTimeout(lm, provider, timeout)
                    if (fresh != null) return@withContext fresh
                } catch (e: Exception) {
                    Log.w("SellaVelLocation", "Legacy request failed: ${e.message}")
                }
            }
        }

        // Step 4 — Ultimate fallback: last known (even if old)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // No age check here, so a fix hours old can still be returned when every fresh request
            // failed.
            if (lm.isProviderEnabled(provider)) {
                try {
                    val last = lm.getLastKnownLocation(provider)
                    if (last != null) return@withContext last
                } catch (_: SecurityException) {}
            }
        }

        // Reached when every provider is disabled, unpermitted or silent. The method then returns
        // null.
        Log.w("SellaVelLocation", "Could not get location from any provider")
        null
    }

    /**
     * Register a one-shot location listener that auto-cleans on cancel.
     */
    private suspend fun requestSingleUpdateWithTimeout(
        lm: LocationManager,
        provider: String,
        timeoutMs: Long
    ): Location? = withTimeoutOrNull(timeoutMs) {
        // Returns null when timeoutMs passes with no fix, because withTimeoutOrNull turns the
        // cancellation into null.
        suspendCancellableCoroutine<Location?> { cont ->
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    // The listener is removed before resuming so it cannot fire again after the
                    // coroutine has moved on.
                    lm.removeUpdates(this)
                    if (cont.isActive) cont.resume(loc)
                }
                override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
                override fun onProviderEnabled(p: String) {}
                // A provider switched off during the wait ends it at once with null instead of
                // waiting for the timeout.
                override fun onProviderDisabled(p: String) {
                    lm.removeUpdates(this)
                    if (cont.isActive) cont.resume(null)
                }
            }

            try {
                // Updates are delivered on the main looper because the calling IO thread has no
                // Looper of its own.
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            } catch (_: Exception) {
                // If registration throws, for example without permission, the wait ends at once
                // with null.
                if (cont.isActive) cont.resume(null)
            }

            // Auto-cleanup when coroutine is cancelled (e.g. timeout)
            cont.invokeOnCancellation {
                // Runs when the timeout cancels the wait, so the listener is not left registered.
                // Errors from removal are ignored.
                try { lm.removeUpdates(listener) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Whether any location provider is enabled (GPS or Network).
     */
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either provider is on, even when this app lacks location permission.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Reverse geocode coordinates to a city name.
     * Priority:
     *   1. Android Geocoder (English, then Arabic)
     *   2. Nominatim (OSM) fallback
     * Runs on IO, with an overall 10 s timeout.
     */
    suspend fun reverseGeocode(context: Context, lat: Double, lng: Double): CityEntry? =
        withContext(Dispatchers.IO) {
            Log.i("SellaVelLocation", "Reverse geocoding $lat, $lng...")
            // The whole chain shares one 10 s budget. If it runs out mid-step, the result is null
            // even when a later source might have answered.
            withTimeoutOrNull(10_000L) {
                // 1) Android Geocoder (EN first then AR)
                val enResult = tryGeocoder(Geocoder(context, Locale.ENGLISH), lat, lng)
                // English is tried before Arabic here, the reverse of the order in searchCities.
                if (enResult != null) {
                    // Each successful result is stored so findCity can later look it up by its
                    // display string.
                    cacheCity(enResult)
                    return@withTimeoutOrNull enResult
                }

                // 2) Android Geocoder (AR fallback)
                val arResult = tryGeocoder(Geocoder(context, Locale("ar")), lat, lng)
                if (arResult != null) {
                    cacheCity(arResult)
                    return@withTimeoutOrNull arResult
                }

                // 3) Nominatim (OSM) fallback
                try {
                    // nominatimReverse already returns null on any failure, so this catch rarely
                    // matters.
                    val osmResult = nominatimReverse(lat, lng)
                    if (osmResult != null) {
                        cacheCity(osmResult)
                        return@withTimeoutOrNull osmResult
                    }
                } catch (_: Exception) {}

                // 4) Last resort: null
                null
            }
        }

    /**
     * Asks for up to 5 addresses and returns the first one toCityEntry accepts. Any failure from
     * the Geocoder returns null.
     */
    private suspend fun tryGeocoder(geocoder: Geocoder, lat: Double, lng: Double): CityEntry? {
        val addresses: List<Address> = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ the async call is capped at 3 s, and a timeout becomes an empty list.
                withTimeoutOrNull(3000) {
                    suspendCancellableCoroutine<List<Address>> { cont ->
                        geocoder.getFromLocation(lat, lng, 5) { results ->
                            if (cont.isActive) cont.resume(results)
                        }
                    }
                } ?: emptyList()
            } else {
                // Before API 33 this is the blocking call, which can return null; null is treated
                // as no addresses.
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lng, 5) ?: emptyList()
            }
        } catch (_: Exception) { return null }

        return try {
            // Skips addresses without a usable name or with coordinates of 0,0, for example taking
            // the second address when the first has neither a locality nor any fallback.
            addresses.firstNotNullOfOrNull { addr ->
                addr.toCityEntry()
            }
        } catch (_: Exception) { null }
    }

    /**
     * Nominatim reverse geocoding (OpenStreetMap).
     */
    private suspend fun nominatimReverse(lat: Double, lng: Double): CityEntry? =
        withContext(Dispatchers.IO) {
            try {
                // Coordinates are written with Double's default toString, which always uses '.' as
                // the separator.
                val url = "${BuildConfig.NOMINATIM_URL}/reverse?" +
                    "lat=$lat&lon=$lng&format=json&addressdetails=1&accept-language=ar,en"
                val conn = java.net.URL(url).openConnection()
                conn.setRequestProperty("User-Agent", "Al-Souq-Android/1.0")
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                val json = conn.getInputStream().bufferedReader().use { it.readText() }
                val obj = org.json.JSONObject(json)
                // A reply without an address object, such as an error object for open sea, yields
                // null.
                val addr = obj.optJSONObject("address") ?: return@withContext null
                val city = addr.optString("city").ifBlank { addr.optString("town") }
                    .ifBlank { addr.optString("village") }
                    .ifBlank { addr.optString("county") }
                    .ifBlank { addr.optString("state") }
                // Same name fallback as in nominatimSearch. If all are blank, there is no entry.
                if (city.isBlank()) return@withContext null
                val country = addr.optString("country", "")
                // Uses the coordinates that were asked for, not any returned by the server, so the
                // entry matches the caller's point.
                CityEntry(city, city, country, country, lat, lng)
            } catch (_: Exception) { null }
        }

    /**
     * Uses the haversine formula on a sphere of mean radius 6371 km. Two points 1° of latitude
     * apart on one meridian give 6371 × π/180 ≈ 111.19 km.
     */
    fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        // a is the squared half-chord between the points. atan2 of its roots gives half the
        // central angle and stays accurate for very short distances.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
