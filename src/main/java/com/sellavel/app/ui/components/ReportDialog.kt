/*
 * Shows an AlertDialog in which the user picks one reason from every ReportReason entry and may
 * type a description, both kept only in remembered local state. Submitting hands the reason and
 * the description, possibly empty, to onSubmit; the dialog does not close itself then, so the
 * caller decides when to stop showing it. Tapping outside or Cancel calls onDismiss.
 */
package com.sellavel.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sellavel.app.R
import com.sellavel.app.data.model.ReportReason

/** A report of a listing or a user: one [ReportReason] and an optional description, under [title] and [body]. */
@Composable
fun ReportDialog(@StringRes title: Int, @StringRes body: Int, onSubmit: (ReportReason, String) -> Unit, onDismiss: () -> Unit) {
    // Starts with no reason, which keeps the submit button disabled until a row is tapped; the
    // state lasts only while the dialog is in composition, so showing it again starts empty.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var description by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = {
            Column {
                Text(stringResource(body), style = MaterialTheme.typography.bodyMedium)
                // One row per entry in declaration order; tapping the row or its radio button sets
                // the same reason.
                ReportReason.entries.forEach { r ->
                    Row(Modifier.fillMaxWidth().clickable { reason = r }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == r, onClick = { reason = r })
                        Text(stringResource(r.labelResId))
                    }
                }
                // No length limit or trimming here; the text reaches onSubmit exactly as typed.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(stringResource(R.string.report_description_label)) },
                    placeholder = { Text(stringResource(R.string.report_description_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = reason != null, onClick = { reason?.let { onSubmit(it, description) } }) {
                Text(stringResource(R.string.report_submit))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
