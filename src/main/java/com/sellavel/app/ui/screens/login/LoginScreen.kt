package com.sellavel.app.ui.screens.login

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.viewmodel.AuthViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/**
 * Sign in with email and password or with Google, or continue without an account. The error line
 * shows the repository's error as it is, which includes the rate limiter's countdown.
 */
@Composable
fun LoginScreen(
    onOpenHome: () -> Unit,
    onContinueWithoutLogin: () -> Unit,
    onOpenRegistration: () -> Unit,
    onForgotPassword: () -> Unit,
    onLegal: () -> Unit,
) {
    val container = LocalAppContainer.current
    val vm = sellaVelViewModel { AuthViewModel(container.authRepository, container.settingsRepository) }
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    val activity = LocalContext.current as Activity
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The repository's error is shared by the sign-in screens; one left by another screen is not this one's.
    LaunchedEffect(Unit) { vm.clearError() }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextButton(onClick = onContinueWithoutLogin, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.onboarding_skip))
        }
        Image(painterResource(R.drawable.logo), stringResource(R.string.c_logo), Modifier.size(88.dp))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.login_welcome), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            stringResource(R.string.login_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.login_title_card), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.login_title_subtitle_card),
                    style = MaterialTheme.typography.bodySmall,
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
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.login_password_placeholder)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = onForgotPassword, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.login_forgot_password))
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                PrimaryCtaButton(
                    text = stringResource(R.string.login_now),
                    onClick = { vm.login(email.trim(), password, onOpenHome) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() && password.isNotEmpty(),
                    isLoading = isLoading,
                )
            }
        }
        Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text(
                stringResource(R.string.login_divider),
                Modifier.padding(horizontal = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            HorizontalDivider(Modifier.weight(1f))
        }
        OutlinedButton(
            onClick = { vm.loginWithGoogle(activity, onSuccess = onOpenHome) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(26.dp),
        ) {
            Image(painterResource(R.drawable.ic_google_logo), null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.login_google))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.login_consent_pre) + " " + stringResource(R.string.login_consent_helper),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.login_no_account), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onOpenRegistration) { Text(stringResource(R.string.login_register_now)) }
        }
        LegalCaption(onLegal)
        Spacer(Modifier.height(16.dp))
    }
}

/** "By continuing you accept our Terms of Use and Privacy Policy.", both links opening the legal screen. */
@Composable
private fun LegalCaption(onLegal: () -> Unit) {
    val linkStyle = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold))
    val terms = stringResource(R.string.login_legal_terms_link)
    val privacy = stringResource(R.string.login_legal_privacy_link)
    val caption = buildAnnotatedString {
        append(stringResource(R.string.login_legal_caption_pre) + " ")
        withLink(LinkAnnotation.Clickable("terms", linkStyle) { onLegal() }) { append(terms) }
        append(" " + stringResource(R.string.login_legal_caption_and) + " ")
        withLink(LinkAnnotation.Clickable("privacy", linkStyle) { onLegal() }) { append(privacy) }
        append(stringResource(R.string.login_legal_caption_post))
    }
    Text(
        caption,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
