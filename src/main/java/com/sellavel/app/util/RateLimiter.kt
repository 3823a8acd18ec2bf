package com.sellavel.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Anti-abuse: rate limiting via SharedPreferences-backed sliding window.
 *
 * Per-action limits:
 *  - LOGIN:    5 attempts within 5 min → 5 min cooldown
 *  - SIGNUP:   3 attempts within 10 min → 10 min cooldown
 *  - PASSWORD_RESET: 3 attempts within 5 min → 5 min cooldown
 *
 * Storage layout (per action+identifier):
 *  - pref key "recent:<action>:<id>" → comma-separated epoch ms (oldest first)
 *  - pref key "block:<action>:<id>" → blocked-until epoch ms
 *
 * <p>This is best-effort defense on the device only. Anyone able to clear
 * SharedPreferences can reset it.
 */
class RateLimiter(context: Context) {

    /** User-visible names so we can hand them to UI strings if needed. */
    enum class Action(
        val maxAttempts: Int,
        val windowMs: Long,
        val blockDurationMs: Long,
        val friendlyName: String
    ) {
        LOGIN(5, 5L * 60 * 1000, 5L * 60 * 1000, "login"),
        SIGNUP(3, 10L * 60 * 1000, 10L * 60 * 1000, "sign-up"),
        PASSWORD_RESET(3, 5L * 60 * 1000, 5L * 60 * 1000, "password-reset request");

        /**
         * Keys are built from the enum constant name, so renaming a constant orphans its stored
         * counts and blocks.
         */
        val prefsName: String
            get() = name
    }

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Returns true if the user is currently blocked for [action] for [identifier]
     * (typically email).
     */
    fun isBlocked(action: Action, identifier: String): Boolean {
        val blockedUntil = prefs.getLong(blockedUntilKey(action, identifier), 0L)
        val now = System.currentTimeMillis()
        // The block ends exactly at blockedUntil. The default 0 (no key) is never in the future.
        if (now < blockedUntil) return true

        // Block has expired — clean up state so this register starts fresh.
        if (blockedUntil != 0L) {
            // Recent timestamps are cleared along with an expired block, so the next attempt
            // starts a fresh count instead of re-blocking at once.
            prefs.edit()
                .remove(blockedUntilKey(action, identifier))
                .remove(recentKey(action, identifier))
                .apply()
        }
        return false
    }

    /** Approximate ms until [action] block expires for [identifier], or 0 if not blocked. */
    fun remainingMs(action: Action, identifier: String): Long {
        val blockedUntil = prefs.getLong(blockedUntilKey(action, identifier), 0L)
        // The difference is negative once the block has passed, hence the clamp to 0.
        return (blockedUntil - System.currentTimeMillis()).coerceAtLeast(0)
    }

    /**
     * Record one attempt. If the action crosses [Action.maxAttempts] within
     * [Action.windowMs], the user gets blocked for [Action.blockDurationMs].
     *
     * @return true if this attempt was the one that triggered the block.
     */
    fun recordAttempt(action: Action, identifier: String): Boolean {
        val now = System.currentTimeMillis()
        val key = recentKey(action, identifier)

        // A missing key yields "", which splits into one blank item that toLongOrNull drops,
        // leaving an empty list. Unparseable items are dropped too, and entries windowMs old or
        // older fall out.
        val existing = prefs.getString(key, "")
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull() }
            ?.filter { now - it < action.windowMs }
            ?.toMutableList()
            ?: mutableListOf()

        // The current attempt counts toward the limit.
        existing.add(now)
        // Keep only the most recent 64 entries per bucket so the string can't grow unbounded.
        val trimmed = if (existing.size > MAX_STORED_PER_BUCKET) {
            // subList keeps a view of the last 64. Since 64 exceeds every maxAttempts, trimming
            // never changes whether a block triggers.
            existing.subList(existing.size - MAX_STORED_PER_BUCKET, existing.size)
        } else {
            existing
        }
        // apply() writes to disk asynchronously, but later reads through prefs see the change at
        // once.
        prefs.edit().putString(key, trimmed.joinToString(",")).apply()

        // The check is strictly greater: for LOGIN (5) the sixth attempt inside 5 minutes blocks.
        // This method does not consult an existing block, so every call past the threshold
        // recomputes blockedUntil from now.
        if (trimmed.size > action.maxAttempts) {
            val blockedUntil = now + action.blockDurationMs
            prefs.edit().putLong(blockedUntilKey(action, identifier), blockedUntil).apply()
            Log.w(TAG, "Rate-limit triggered: $action for $identifier, blocked until $blockedUntil")
            return true
        }
        return false
    }

    /** Reset all rate-limit state for [identifier]+[action] (e.g. on successful login). */
    fun clear(action: Action, identifier: String) {
        prefs.edit()
            .remove(blockedUntilKey(action, identifier))
            .remove(recentKey(action, identifier))
            .apply()
    }

    private fun blockedUntilKey(action: Action, identifier: String) =
        "$PREFIX_BLOCKED:${action.prefsName}:$identifier"

    private fun recentKey(action: Action, identifier: String) =
        "$PREFIX_RECENT:${action.prefsName}:$identifier"

    companion object {
        private const val PREFS_FILE = "auth_rate_limits"
        private const val PREFIX_BLOCKED = "block"
        private const val PREFIX_RECENT = "recent"
        private const val MAX_STORED_PER_BUCKET = 64
        private const val TAG = "RateLimiter"
    }
}
