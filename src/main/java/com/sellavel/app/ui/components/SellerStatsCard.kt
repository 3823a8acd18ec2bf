/*
 * Lays out two equal-width chips side by side, listing count first and follower count second, each
 * a rounded surface tinted with the accent and holding a bold number above its label. Counts and
 * labels are shown as the caller passes them.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The seller's listing and follower counts as two chips, each a number over its label. */
@Composable
fun SellerStatsCard(
    listingsCount: Int,
    followersCount: Int,
    listingsLabel: String,
    followersLabel: String,
    modifier: Modifier = Modifier,
    accent: Color,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // weight(1f) on both chips splits the width left after the 12dp gap evenly, e.g. a 300dp
        // row gives each chip 144dp.
        StatChip(listingsCount, listingsLabel, accent, Modifier.weight(1f))
        StatChip(followersCount, followersLabel, accent, Modifier.weight(1f))
    }
}

@Composable
private fun StatChip(count: Int, label: String, accent: Color, modifier: Modifier) {
    // The background is the accent at 10% alpha, so the tint follows whatever accent the caller
    // passes.
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = accent.copy(alpha = 0.1f)) {
        Column(Modifier.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // toString shows the raw integer, e.g. 1200 as "1200", with no grouping or
            // abbreviation.
            Text(count.toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = accent)
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
