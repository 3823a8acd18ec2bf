/*
 * Suspends while passing the current reason text to the model's submit.
 */
package com.sellavel.app.ui.screens.account

import androidx.compose.runtime.MutableState

suspend fun submitReason(model: DeleteAccountViewModel, reason: MutableState<String>) {
    val text = reason.value
    // Empty or whitespace-only text is sent as null instead of a string.
    model.submit(text.ifBlank { null })
}
