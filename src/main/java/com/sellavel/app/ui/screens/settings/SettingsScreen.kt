/*
 * Shows app settings backed by SettingsViewModel flows and the settings repository, plus the
 * language held by LocaleManager. Dark mode is written to both the view model and
 * DarkModeController. Notifications and ad personalisation toggle through the view model, and the
 * notes under them show the stored consent time where one applies. Language changes go through a
 * dialog that calls LocaleManager.setLanguage only for a different code, while the account and
 * support rows just invoke the navigation callbacks; Section and Note supply headings and indented
 * hint text.
 */
package com.sellavel.app.ui.screens.settings

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AdsClick
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sellavel.app.BuildConfig
import com.sellavel.app.R
import com.sellavel.app.consent.ConsentManager
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.screens.account.AccountRow
import com.sellavel.app.ui.theme.DarkModeController
import com.sellavel.app.ui.theme.LocaleManager
import com.sellavel.app.ui.viewmodel.SettingsViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** The app languages with their names, in the order the picker lists them. */
private val languages = listOf("ar" to R.string.language_arabic, "de" to R.string.language_german, "en" to R.string.language_english)

/**
 * Dark mode and language apply at once (the language by recreating the activity); notifications
 * and ad personalization show when their consent was stamped. Tapping the ad row opens the
 * privacy options form.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLegal: () -> Unit,
    onHelp: () -> Unit,
    onExportData: () -> Unit,
    onQrCard: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Built from the settings repository alone; the container's settingsRepository is also read
    // directly for the default-consent check and handed to the privacy options form.
    val vm = sellaVelViewModel { SettingsViewModel(container.settingsRepository) }
    val darkMode by vm.isDarkMode.collectAsState()
    val notifications by vm.notificationsEnabled.collectAsState()
    val pushConsentAt by vm.pushConsentAt.collectAsState()
    val adPersonalization by vm.adPersonalization.collectAsState()
    val adConsentAt by vm.adConsentAt.collectAsState()
    // The current language code from LocaleManager, read as state so the row and the picker
    // recompose when it changes.
    val language by LocaleManager.current
    // Picker visibility uses plain remember, so the dialog closes after a configuration change or
    // after the activity recreation a language switch brings.
    var pickLanguage by remember { mutableStateOf(false) }

    // Notifications are on by default: that default counts as consent and gets its stamp once.
    LaunchedEffect(Unit) { if (container.settingsRepository.notificationsEnabled.value) vm.ensurePushConsentStampedIfDefault() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.settings_title), onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(R.string.settings_section_general)
            // Shared by the row tap and the switch, so both paths update the view model and
            // DarkModeController the same way.
            val setDark: (Boolean) -> Unit = {
                vm.setDarkMode(it)
                DarkModeController.setDarkMode(context, it)
            }
            AccountRow(Icons.Default.DarkMode, stringResource(R.string.settings_dark_mode), stringResource(R.string.settings_dark_mode_sub),
                { setDark(!darkMode) }, trailing = { Switch(checked = darkMode, onCheckedChange = setDark) })
            // A code not found in languages falls back to the Arabic name, so the row always has a
            // label even for an unlisted locale.
            val languageName = stringResource(languages.firstOrNull { it.first == language }?.second ?: R.string.language_arabic)
            AccountRow(Icons.Default.Language, stringResource(R.string.settings_language),
                stringResource(R.string.settings_language_sub) + " · " + languageName, { pickLanguage = true })
            // Tapping the row flips the current value, while the switch passes the new value
            // directly; both go to setNotificationsEnabled.
            AccountRow(Icons.Default.Notifications, stringResource(R.string.settings_notifications), stringResource(R.string.settings_notifications_sub),
                { vm.setNotificationsEnabled(!notifications) },
                trailing = { Switch(checked = notifications, onCheckedChange = vm::setNotificationsEnabled) })
            // The recorded-at text appears only when notifications are on and a stamp exists; the
            // !! is needed because a delegated property cannot be smart-cast, even after the null
            // check in the same condition.
            Note(
                if (notifications && pushConsentAt != null) stringResource(R.string.settings_push_consent_recorded_at, pushConsentAt!!)
                else stringResource(R.string.settings_notifications_consent_note)
            )
            // The row tap opens the privacy options form, while the switch writes the value
            // through the view model. adPersonalization is a nullable Boolean and the switch is on
            // only for true, so null shows as off.
            AccountRow(Icons.Default.AdsClick, stringResource(R.string.settings_ad_personalization), stringResource(R.string.settings_ad_personalization_sub),
                { ConsentManager.showPrivacyOptionsForm(context as Activity, container.settingsRepository) },
                trailing = { Switch(checked = adPersonalization == true, onCheckedChange = vm::setAdPersonalization) })
            // Three cases: null shows the unknown-status text, false shows the off note, and true
            // shows the recorded-at text with adConsentAt, or an empty string if there is no
            // stamp.
            Note(
                when {
                    adPersonalization == null -> stringResource(R.string.ump_consent_status_unknown)
                    adPersonalization == false -> stringResource(R.string.settings_ad_personalization_off_note)
                    else -> stringResource(R.string.settings_ad_personalization_recorded_at, adConsentAt.orEmpty())
                }
            )

            Section(R.string.settings_section_account)
            AccountRow(Icons.Default.QrCode, stringResource(R.string.settings_qr_card), stringResource(R.string.settings_qr_card_sub), onQrCard)
            AccountRow(Icons.Default.Download, stringResource(R.string.settings_export_data), stringResource(R.string.settings_export_data_sub), onExportData)
            AccountRow(Icons.Default.DeleteForever, stringResource(R.string.settings_delete_account), stringResource(R.string.settings_delete_account_sub),
                onDeleteAccount, MaterialTheme.colorScheme.error)

            Section(R.string.settings_section_support)
            AccountRow(Icons.AutoMirrored.Filled.Help, stringResource(R.string.settings_support_help), null, onHelp)
            AccountRow(Icons.Default.Gavel, stringResource(R.string.settings_support_legal), stringResource(R.string.settings_support_legal_sub), onLegal)
            // Shows BuildConfig.VERSION_NAME centred at the bottom of the scrolling column.
            Text(
                stringResource(R.string.settings_app_version, BuildConfig.VERSION_NAME),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(24.dp),
            )
        }
    }

    if (pickLanguage) {
        // The confirm slot holds a cancel button that only closes the dialog; a language is
        // applied by tapping one of the rows.
        AlertDialog(
            onDismissRequest = { pickLanguage = false },
            title = { Text(stringResource(R.string.language_picker_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.language_picker_subtitle), style = MaterialTheme.typography.bodyMedium)
                    languages.forEach { (code, name) ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                pickLanguage = false
                                // The dialog closes on any pick, but setLanguage is called only
                                // for a different code, so picking the current language starts no
                                // language change.
                                if (code != language) LocaleManager.setLanguage(context, code)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null, so the row's clickable handles the selection and
                            // the radio button only shows it.
                            RadioButton(selected = code == language, onClick = null)
                            Text(stringResource(name), modifier = Modifier.padding(12.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickLanguage = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Heading for a group of rows, drawn in the primary colour with extra top padding to separate the
 * groups.
 */
@Composable
private fun Section(title: Int) {
    Text(
        stringResource(title),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp),
    )
}

/**
 * Small hint text under a row, indented 56dp at the start and with a bottom gap before the next
 * row.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 56.dp, end = 16.dp, bottom = 8.dp),
    )
}
