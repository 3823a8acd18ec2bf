/*
 * Runs the password-reset flow in two phases held in saveable state. Before sending, the screen
 * shows an email field and a send button. Once the sent flag is set, it shows a confirmation
 * naming the trimmed address. Each request's lambda sets the sent or resent flag and starts a
 * countdown of RESEND_SECONDS. An effect keyed on the count ticks it down one second at a time,
 * and the resend button appears only when the count reaches zero. The AuthViewModel carries out
 * each request and supplies the loading and error state.
 */
package com.sellavel.app.ui.screens.forgotpassword

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.AuthViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** Seconds before the link can be sent again. */
private const val RESEND_SECONDS = 60

/**
 * Asks for a password-reset link by email; once sent, shows where it went and offers to send it
 * again after a countdown.
 */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val vm = sellaVelViewModel { AuthViewModel(container.authRepository, container.settingsRepository) }
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    // rememberSaveable keeps the email, the phase flags and the remaining seconds across
    // configuration changes and process recreation. A rotation mid-countdown therefore resumes
    // from the same number instead of resetting.
    var email by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    var resent by rememberSaveable { mutableStateOf(false) }
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    // Clears any error the view model still holds when the screen first enters composition. This
    // stops a stale message from showing before a request has been made.
    LaunchedEffect(Unit) { vm.clearError() }
    // Each decrement changes the key, so the effect restarts and waits another second, and it
    // stops once the count is 0. Starting from 60, that is sixty restarts, about a minute. Leaving
    // the screen cancels the pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(stringResource(R.string.forgot_password_title), onBack)
        Column(
            Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!sent) {
                Text(
                    stringResource(R.string.forgot_password_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text(stringResource(R.string.login_email_placeholder)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Icon(Icons.Filled.Email, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.forgot_password_email_sent_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The address is trimmed here the same way as in the request, so the text names
                // exactly the address that was sent.
                Text(stringResource(R.string.forgot_password_email_sent_body, email.trim()), textAlign = TextAlign.Center)
                Text(
                    stringResource(R.string.forgot_password_email_sent_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // The notice appears after a resend's lambda runs. Nothing shown here clears it
                // again.
                if (resent) Text(stringResource(R.string.forgot_password_resend_after_sent), color = MaterialTheme.colorScheme.primary)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            when {
                !sent -> PrimaryCtaButton(
                    text = stringResource(if (isLoading) R.string.forgot_password_sending else R.string.forgot_password_send),
                    onClick = { vm.requestPasswordReset(email.trim()) { sent = true; countdown = RESEND_SECONDS } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() && !isLoading,
                )
                // countdown is passed twice: once to pick the plural form and once as the number
                // placed in the text. When it reaches 0, the resend button takes its place.
                countdown > 0 -> Text(
                    pluralStringResource(R.plurals.forgot_password_resend_countdown, countdown, countdown),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> TextButton(
                    onClick = { vm.requestPasswordReset(email.trim()) { resent = true; countdown = RESEND_SECONDS } },
                    enabled = !isLoading,
                ) { Text(stringResource(if (isLoading) R.string.forgot_password_sending else R.string.forgot_password_resend_button)) }
            }
            // This is the same onBack as the top bar's, shown at the bottom of both phases.
            TextButton(onClick = onBack) { Text(stringResource(R.string.forgot_password_back_to_login)) }
        }
    }
}
