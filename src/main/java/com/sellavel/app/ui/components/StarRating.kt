/*
 * Draws a row of five star icons in two forms: a read-only display filled up to a rating, and a
 * picker that reports the tapped star's value through a callback. Both compare each zero-based
 * index with the rating, filling stars below it and outlining the rest in the outlineVariant
 * color. The picker keeps no state, so the caller must pass the reported value back as rating for
 * the fill to change.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sellavel.app.R

/**
 * Read-only star display. The rating is truncated to whole stars.
 */
@Composable
fun StarRating(
    rating: Double,
    modifier: Modifier = Modifier,
    starSize: Dp = 16.dp,
    color: Color = MaterialTheme.colorScheme.secondary,
) {
    // toInt truncates toward zero, so 3.9 fills 3 stars, while 7.0 still fills only all five and
    // any value below 1 fills none.
    val whole = rating.toInt()
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Indices run 0 to 4, so with whole equal to 3 the stars at 0, 1 and 2 are filled.
        repeat(5) { index ->
            Icon(
                imageVector = if (index < whole) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
                modifier = Modifier.size(starSize),
                tint = if (index < whole) color else MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/** Interactive 1–5 star picker. */
@Composable
fun StarPicker(
    rating: Int,
    onRatingChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    starSize: Dp = 40.dp,
) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Stars are numbered from 1, so tapping the third star (index 2) reports 3 and then fills
        // indices 0 to 2.
        repeat(5) { index ->
            val value = index + 1
            // The circular clip keeps the click ripple round, and each star's description states
            // its own value rather than the current rating.
            Icon(
                imageVector = if (index < rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = stringResource(R.string.stars_count_cd, value),
                modifier = Modifier
                    .size(starSize)
                    .clip(CircleShape)
                    .clickable { onRatingChange(value) },
                tint = if (index < rating) MaterialTheme.colorScheme.secondary
                else MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
