/*
 * Shows a dialog where the user types a name for a saved search, keeping the typed text in local
 * Compose state. The confirm button is enabled only while the trimmed text has at least two
 * characters. Confirming calls onSubmit and then onDismiss, in that order. Cancelling, or any
 * dismiss request, calls only onDismiss.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sellavel.app.R

/**
 * Modal asking the user to name a saved search. The trimmed label is passed to [onSubmit],
 * after which the dialog dismisses itself via [onDismiss].
 */
@Composable
fun SaveSearchDialog(
    initialLabel: String = "",
    onSubmit: (label: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Because remember has no key, a later change to initialLabel does not reset text the user has
    // already typed.
    var label by remember { mutableStateOf(initialLabel) }
    // This is recomputed on each recomposition, so " a " (trimmed "a", length 1) disables confirm
    // and "ab" enables it.
    val canSubmit = label.trim().length >= 2

    // A back press or an outside tap reaches onDismiss without onSubmit being called.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.save_search_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.save_search_body),
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The 50-character limit counts leading and trailing spaces, which are trimmed
                // only on submit, so a submitted label can be shorter than 50.
                OutlinedTextField(
                    value = label,
                    // Input is capped at 50 characters
                    onValueChange = { label = it.take(50) },
                    label = { Text(stringResource(R.string.save_search_label)) },
                    placeholder = { Text(stringResource(R.string.save_search_label_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSubmit,
                onClick = {
                    onSubmit(label.trim())
                    onDismiss()
                }
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
