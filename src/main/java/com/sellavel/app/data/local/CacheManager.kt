package com.sellavel.app.data.local

/**
 * Very small in-memory cache keyed by string. No persistence.
 * Entries live in an access-ordered `LinkedHashMap` and die when the
 * process dies.
 *
 * TTL
 * ───
 * [get] drops an entry to null when `now >= expiresAt`. [put] takes an
 * explicit `ttlMs` so each caller picks the freshness it needs. The
 * `ttlMs` argument of [get] is not used; expiry is fixed at [put] time.
 *
 * Keys
 * ────
 * String-only. Canonical keys live in the companion object.
 *
 * Consumers derive the value type via the generic put/get; the cache
 * doesn't enforce type discipline between writer and reader.
 */
class CacheManager {

    private data class Entry<T>(val value: T, val expiresAt: Long)

    /**
     * In access order every successful get moves its entry to the tail, so even reads change the
     * map; every access therefore holds this cache's lock.
     */
    private val store = LinkedHashMap<String, Any?>(64, 0.75f, /* accessOrder = */ true)

    /** Clock used for expiry. */
    private val nowMs: () -> Long = { System.currentTimeMillis() }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, ttlMs: Long = DEFAULT_TTL_MS): T? {
        // A missing key yields null. T is erased, so the value's type is not checked here.
        val entry = store[key] as? Entry<T>
            ?: return null
        // Expiry is inclusive. Example: a put at 1000 with the default TTL stores 301000, and a
        // get at exactly 301000 returns null.
        if (entry.expiresAt <= nowMs()) {
            store.remove(key)
            return null
        }
        return entry.value
    }

    @Synchronized
    fun <T> put(key: String, value: T, ttlMs: Long = DEFAULT_TTL_MS) {
        // Overwriting a key replaces its value and restarts its expiry.
        store[key] = Entry(value, nowMs() + ttlMs)
    }

    @Synchronized
    fun evict(key: String) {
        store.remove(key)
    }

    @Synchronized
    fun clear() {
        store.clear()
    }

    companion object {
        /** 5 minutes. */
        const val DEFAULT_TTL_MS: Long = 5L * 60L * 1000L

        // Canonical keys; keep in one place so typos don't fragment the cache.
        const val KEY_CURRENT_USER = "user:current"
        const val KEY_CATEGORIES = "categories:v1"
        const val KEY_HOME_FEATURED = "home:featured:v1"
        const val KEY_FOLLOWER_COUNT = "followers:count:v1"
    }
}
