/*
 * Lets a user whose recovery link produced a session choose a new password. The screen reads
 * sessionStatus from AuthViewModel: it shows the form only when the status is Authenticated,
 * nothing while Initializing, and a no-session message otherwise. Length and match are checked
 * locally, and any failure is stored as a string resource id in problem. Only when that check
 * passes is updatePassword called, with onSuccess as its callback.
 */
package com.sellavel.app.ui.screens.resetpassword

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.auth.status.SessionStatus

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.AuthViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** The shortest password the backend accepts. */
private const val MIN_PASSWORD_LENGTH = 6

/**
 * Sets a new password for the session the recovery link brought in; without a session it says
 * so. [onSuccess] runs once the password is saved and the session ended.
 */
@Composable
fun ResetPasswordScreen(onSuccess: () -> Unit, onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val vm = sellaVelViewModel { AuthViewModel(container.authRepository, container.settingsRepository) }
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    val status by vm.sessionStatus.collectAsState()
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // problem holds a string resource id for the local validation message, or null; it is separate
    // from the view model's error, and both can show at once.
    var problem by rememberSaveable { mutableStateOf<Int?>(null) }
    // Clears any error the view model already holds when the screen first composes.
    LaunchedEffect(Unit) { vm.clearError() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(stringResource(R.string.reset_password_title), onBack)
        Column(
            Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While the session is still Initializing, the area stays empty apart from the cancel
            // button, so the no-session message does not show before the session status is known.
            when (status) {
                is SessionStatus.Initializing -> Unit
                is SessionStatus.Authenticated -> {
                    Text(
                        stringResource(R.string.reset_password_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Editing either field clears problem, so an old message goes away as soon as
                    // the user starts correcting it.
                    PasswordField(password, { password = it; problem = null }, R.string.reset_password_new_password, R.string.reset_password_new_password_placeholder)
                    PasswordField(confirm, { confirm = it; problem = null }, R.string.reset_password_confirm_password, R.string.reset_password_confirm_password_placeholder)
                    problem?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    // The label switches to the updating text and the button is disabled while
                    // isLoading is true, which blocks a second submission during the request.
                    PrimaryCtaButton(
                        text = stringResource(if (isLoading) R.string.reset_password_updating else R.string.reset_password_update),
                        onClick = {
                            problem = when {
                                // Length is checked before match: "abc" against "abd" reports too
                                // short, while "abcdef" against "abcdeg" reports the mismatch;
                                // with 6 as the minimum, a matching 6-character pair passes.
                                password.length < MIN_PASSWORD_LENGTH -> R.string.reset_password_too_short
                                password != confirm -> R.string.reset_password_mismatch
                                else -> null
                            }
                            if (problem == null) vm.updatePassword(password, onSuccess)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                    )
                }
                else -> Text(stringResource(R.string.reset_password_no_session), color = MaterialTheme.colorScheme.error)
            }
            // Cancel sits outside the status branch, so it shows in every state and calls the same
            // onBack as the top bar.
            TextButton(onClick = onBack) { Text(stringResource(R.string.reset_password_cancel)) }
        }
    }
}

/**
 * Masked single-line input with the password keyboard, used for both the new password and its
 * confirmation; label and placeholder are string resource ids.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: Int, placeholder: Int) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
