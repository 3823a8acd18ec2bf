package com.sellavel.app.ui.viewmodel

/**
 * UI-layer compound result. Gives the UI a single sealed type to `when`
 * exhaustively over.
 */
sealed interface UiState<out T> {
    /** State is initial / waiting on first I/O. */
    data object Loading : UiState<Nothing>

    /** Real data is available and the UI should render it. */
    data class Ready<T>(val data: T) : UiState<T>

    /** Operation failed; carries the message and the optional cause. */
    data class Error(val message: String, val cause: Throwable? = null) : UiState<Nothing>
}
