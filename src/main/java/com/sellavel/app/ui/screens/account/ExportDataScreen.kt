package com.sellavel.app.ui.screens.account

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.File

import com.sellavel.app.BuildConfig
import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar

private val exportSections = listOf(
    R.string.export_section_profile,
    R.string.export_section_listings,
    R.string.export_section_favorites,
    R.string.export_section_chat_threads,
    R.string.export_section_messages,
    R.string.export_section_ratings_given,
    R.string.export_section_ratings_received,
)

/** Prepares the signed-in user's data as a JSON file and shares it through the app's FileProvider. */
@Composable
fun ExportDataScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparing by remember { mutableStateOf(false) }
    var file by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val chooserTitle = stringResource(R.string.export_data_share_chooser)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.export_data_title), onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.export_data_subtitle), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.export_data_sections_label), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            exportSections.forEach { Text("• " + stringResource(it), style = MaterialTheme.typography.bodyMedium) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val ready = file
            if (ready == null) {
                PrimaryCtaButton(
                    text = stringResource(if (preparing) R.string.export_data_preparing else R.string.export_data_button),
                    onClick = {
                        val user = container.authRepository.currentUser.value ?: return@PrimaryCtaButton
                        preparing = true
                        error = null
                        scope.launch {
                            container.exportRepository.exportAll(user)
                                .onSuccess { file = it }
                                .onFailure { error = it.message }
                            preparing = false
                        }
                    },
                    isLoading = preparing,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
            } else {
                Text(stringResource(R.string.export_data_ready), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 16.dp))
                Text(ready.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                PrimaryCtaButton(
                    text = stringResource(R.string.export_data_share_now),
                    onClick = {
                        val uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", ready)
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, chooserTitle))
                    },
                    leadingIcon = Icons.Default.Share,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.export_data_share_tip), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
