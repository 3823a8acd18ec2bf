/*
 * Collects the sign-up fields and four consent checkboxes, checks the three required consents on
 * the spot, then hands the fields to AuthViewModel.register. Field values and consent flags live
 * in rememberSaveable state inside RegistrationScreen, while loading and error come from the view
 * model's flows. The register callback stores the cookie choice through the settings repository
 * and then calls recordConsent, whose own callback runs onRegistered, so navigation comes last.
 * Field and ConsentRow are small shared layouts for the text inputs and the tappable checkbox
 * rows.
 */
package com.sellavel.app.ui.screens.registration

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.CityAutocompleteField
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.AuthViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/**
 * Sign up with name, email, password, phone and city. Age, terms and privacy must be confirmed
 * before the account is created; after it, the consent is recorded and the optional cookie choice
 * is stored as the ad-personalisation decision.
 */
@Composable
fun RegistrationScreen(
    onRegistered: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The view model is built from the container's auth and settings repositories; the same
    // settingsRepository is also used directly in the register callback.
    val vm = sellaVelViewModel { AuthViewModel(container.authRepository, container.settingsRepository) }
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    // All form state is rememberSaveable, so typed text and ticked boxes survive a configuration
    // change; consentMissing only drives the error text.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableStateOf(false) }
    var terms by rememberSaveable { mutableStateOf(false) }
    var privacy by rememberSaveable { mutableStateOf(false) }
    var cookies by rememberSaveable { mutableStateOf(false) }
    var consentMissing by rememberSaveable { mutableStateOf(false) }
    // Runs on first composition and drops any error the view model already holds, so the screen
    // opens without an old message.
    LaunchedEffect(Unit) { vm.clearError() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(stringResource(R.string.register_title), onBack)
        Column(
            Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.register_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Field(name, { name = it }, R.string.full_name, R.string.full_name_placeholder, KeyboardType.Text)
            Field(email, { email = it }, R.string.email, R.string.email_placeholder, KeyboardType.Email)
            Field(password, { password = it }, R.string.password, R.string.password_placeholder, KeyboardType.Password)
            Field(phone, { phone = it }, R.string.phone, R.string.phone_placeholder, KeyboardType.Phone)
            // The chosen city arrives as an object and is stored as its toString() form, which is
            // what register later receives.
            CityAutocompleteField(
                value = city,
                onCitySelected = { city = it.toString() },
                locationRepository = container.locationRepository,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.consent_required_intro), style = MaterialTheme.typography.titleSmall)
            // Changing any required box hides the consent error; the optional cookie row below
            // leaves consentMissing alone because it never causes it.
            ConsentRow(stringResource(R.string.consent_age_label), age) { age = it; consentMissing = false }
            ConsentRow(stringResource(R.string.consent_terms_label), terms) { terms = it; consentMissing = false }
            ConsentRow(stringResource(R.string.consent_privacy_label), privacy) { privacy = it; consentMissing = false }
            // Cookie consent is optional: its label gets the optional suffix and it is not part of
            // the check in the button's onClick.
            ConsentRow(
                stringResource(R.string.consent_cookies_label) + " " + stringResource(R.string.consent_cookies_optional),
                cookies,
            ) { cookies = it }
            TextButton(onClick = onOpenLegal) { Text(stringResource(R.string.consent_tap_to_read)) }
            if (consentMissing) {
                Text(stringResource(R.string.consent_required_error), color = MaterialTheme.colorScheme.error)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Enabled once name and email have non-blank text and the password has at least one
            // character, so a password of only spaces still enables it. Consent is checked in
            // onClick instead, which shows the error text rather than leaving a dead button.
            PrimaryCtaButton(
                text = stringResource(R.string.create_account),
                onClick = {
                    if (!(age && terms && privacy)) {
                        // Missing consent is reported only on tap; e.g. with age and terms ticked
                        // but privacy not, consentMissing is set and register is not called.
                        consentMissing = true
                    } else {
                        // Name, email and phone are trimmed, but the password is passed unchanged
                        // because spaces can be part of it; city is sent as stored.
                        vm.register(name.trim(), email.trim(), password, phone.trim(), city) {
                            // Order matters: the ad-personalisation choice is stored first, then
                            // consent is recorded, and onRegistered runs only from recordConsent's
                            // callback.
                            container.settingsRepository.setAdPersonalization(cookies)
                            vm.recordConsent { onRegistered() }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank() && email.isNotBlank() && password.isNotEmpty(),
                isLoading = isLoading,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.have_account), style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onNavigateToLogin) { Text(stringResource(R.string.login_now)) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shared single-line input for the four text fields. The KeyboardType both picks the keyboard and
 * changes behaviour: Password masks the text, Phone forces left-to-right direction, and the others
 * keep the default. label and placeholder are string resource ids.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: Int, placeholder: Int, type: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
        // A phone number reads left to right in any layout.
        textStyle = LocalTextStyle.current.copy(textDirection = if (type == KeyboardType.Phone) TextDirection.Ltr else TextDirection.Unspecified),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The whole row is toggleable with the checkbox role, so a tap anywhere on the label flips the
 * value and accessibility services read the row as one checkbox.
 */
@Composable
private fun ConsentRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the Checkbox itself takes no clicks and the row's toggleable
        // handles each tap once.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
