/*
 * Describes one onboarding page: an optional image url, title and description string resources,
 * and a blur color.
 */
package com.sellavel.app.ui.screens.onboarding

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

data class OnboardPage(
    val imageUrl: String?,
    @StringRes   val titleRes:  Int,
    @StringRes   val descRes:   Int,
    val blurColor: Color,
)
