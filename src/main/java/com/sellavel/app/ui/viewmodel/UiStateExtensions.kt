package com.sellavel.app.ui.viewmodel

import java.util.concurrent.CancellationException

/** Projects a [UiState] to its payload, treating non-Ready states as null. */
fun <T> UiState<T>.dataOrNull(): T? = (this as? UiState.Ready<T>)?.data

/**
 * Runs [block] under a try/catch and wraps the outcome in [UiState].
 * Rethrows [CancellationException] so structured concurrency still works.
 */
inline fun <T> safeOp(block: () -> T): UiState<T> = try {
    UiState.Ready(block())
} catch (e: CancellationException) {
    // This catch must stay before the Throwable catch, which would otherwise swallow cancellation.
    throw e
} catch (e: Throwable) {
    // The message falls back to the class's simple name, then to "Unknown" (e.g. anonymous
    // classes).
    UiState.Error(e.message ?: e::class.simpleName ?: "Unknown", e)
}
