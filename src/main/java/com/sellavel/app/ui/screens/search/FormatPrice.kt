package com.sellavel.app.ui.screens.search

import java.util.Locale
import kotlin.math.roundToLong

/**
 * A price rounded to whole units with grouped thousands and no decimals, e.g. 116.47 gives "116"
 * and 1250000.0 gives "1,250,000".
 */
fun formatPrice(value: Double): String = String.format(Locale.US, "%,d", value.roundToLong())
