/*
 * Pairs a help question with its answer, both as string resource ids.
 */
package com.sellavel.app.ui.screens.help

import androidx.annotation.StringRes

internal data class FaqItem(
    @param:StringRes val questionRes: Int,
    @param:StringRes val answerRes:   Int,
)
