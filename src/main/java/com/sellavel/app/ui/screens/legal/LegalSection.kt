/*
 * Pairs a legal section's title and body, both as string resource ids.
 */
package com.sellavel.app.ui.screens.legal

import androidx.annotation.StringRes

internal data class LegalSection(
    @param:StringRes val titleRes: Int,
    @param:StringRes val bodyRes:  Int,
)
