package com.sellavel.app.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide cache holder. A singleton object so every caller reaches
 * the same in-memory map without threading an instance through
 * constructors.
 *
 * Invalidation
 * ────────────
 * [invalidateAll] clears the whole cache; `manager.evict(key)` drops a
 * single entry. Consumers can observe [invalidations] to trigger a
 * re-fetch — the `StateFlow<Int>` bumps on every [invalidateAll].
 */
object AppCache {

    private val _manager = CacheManager()
    val manager: CacheManager get() = _manager

    private val _invalidations = MutableStateFlow(0)
    /** Increments every time [invalidateAll] runs. */
    val invalidations: StateFlow<Int> = _invalidations.asStateFlow()

    fun invalidateAll() {
        // The map is cleared before the counter moves, so collectors that re-fetch on the new
        // value find it empty.
        _manager.clear()
        // The number itself means nothing. StateFlow skips equal values, so only the change lets
        // collectors react.
        _invalidations.value = _invalidations.value + 1
    }
}
