package com.sellavel.app.ui.screens.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.screens.legal.ExpandableSection

private val faq = listOf(
    FaqItem(R.string.faq_publish_q, R.string.faq_publish_a),
    FaqItem(R.string.faq_free_q, R.string.faq_free_a),
    FaqItem(R.string.faq_contact_seller_q, R.string.faq_contact_seller_a),
    FaqItem(R.string.faq_delete_ad_q, R.string.faq_delete_ad_a),
    FaqItem(R.string.faq_detect_location_q, R.string.faq_detect_location_a),
)

/** The questions, each opening its answer, and how to reach support. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.help_title), onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Heading(R.string.help_faq)
            faq.forEach { ExpandableSection(it.questionRes, it.answerRes) }
            Heading(R.string.help_contact_us)
            Contact(R.string.help_email_label, R.string.help_email_value)
            Contact(R.string.help_phone_label, R.string.help_phone_value)
        }
    }
}

@Composable
private fun Heading(text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
private fun Contact(label: Int, value: Int) {
    Text(stringResource(label), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The values, a phone number and an e-mail address, read left to right in any layout.
    Text(stringResource(value), style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr), modifier = Modifier.padding(bottom = 12.dp))
}
