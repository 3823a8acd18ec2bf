package com.sellavel.app.ui.screens.legal

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.ui.components.SellaVelTopBar

private val sections = listOf(
    LegalSection(R.string.legal_impressum, R.string.legal_impressum_body),
    LegalSection(R.string.legal_privacy, R.string.legal_privacy_body),
    LegalSection(R.string.legal_terms, R.string.legal_terms_body),
    LegalSection(R.string.legal_cookies_title, R.string.legal_cookies_body),
    LegalSection(R.string.legal_widerruf_title, R.string.legal_widerruf_body),
    LegalSection(R.string.legal_contact, R.string.legal_contact_body),
)

/** The imprint, privacy, terms, cookies, withdrawal and contact texts, each opened by its title. */
@Composable
fun LegalScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.legal_title), onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            sections.forEach { ExpandableSection(it.titleRes, it.bodyRes) }
        }
    }
}

/** A card with a title that opens and closes its body; Help's questions use it too. */
@Composable
internal fun ExpandableSection(title: Int, body: Int) {
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        AnimatedVisibility(open) {
            Text(stringResource(body), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp))
        }
    }
}
