package com.sellavel.app.ui.screens.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/**
 * What deleting means, an optional reason, and the confirmation word to type (the placeholder
 * shows it) before the request can be sent. After it the user is signed out and [onDeleted] runs.
 */
@Composable
fun DeleteAccountScreen(onBack: () -> Unit, onDeleted: () -> Unit) {
    val container = LocalAppContainer.current
    val vm = sellaVelViewModel { DeleteAccountViewModel(container.accountDeletionRepository, container.authRepository) }
    val isSubmitting by vm.isSubmitting.collectAsState()
    val deleted by vm.deleted.collectAsState()
    val error by vm.error.collectAsState()
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    val confirmWord = stringResource(R.string.delete_account_confirm_placeholder)

    LaunchedEffect(deleted) { if (deleted) onDeleted() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.delete_account_title), onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.delete_account_subtitle), style = MaterialTheme.typography.bodyLarge)
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.delete_account_what_happens), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.delete_account_warning), style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.delete_account_grace_warn), style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.delete_account_grant), style = MaterialTheme.typography.bodyMedium)
                }
            }
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                label = { Text(stringResource(R.string.delete_account_reason_label)) },
                placeholder = { Text(stringResource(R.string.delete_account_reason_hint)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = confirmation,
                onValueChange = { confirmation = it },
                label = { Text(stringResource(R.string.delete_account_confirm_label)) },
                placeholder = { Text(confirmWord) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { scope.launch { submitReason(vm, reason) } },
                enabled = !isSubmitting && confirmation.trim().equals(confirmWord, ignoreCase = true),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (isSubmitting) R.string.delete_account_submitting else R.string.delete_account_button))
            }
        }
    }
}
