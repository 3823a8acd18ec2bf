package com.sellavel.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand colour tokens for components that paint outside the MaterialTheme slots. emeraldGreen and
 * goldAccent are the light scheme's primary and secondary; emeraldSurface is the primary
 * container's 10% emerald.
 */
val emeraldGreen = Color(0xFF1A6B3C)
val goldAccent = Color(0xFFC8962B)
val whatsAppGreen = Color(0xFF25D366)
val emeraldSurface = emeraldGreen.copy(alpha = 0.10f)

/** Emerald into the deep brand green, for filled calls to action. */
val brandGradientStops = listOf(emeraldGreen, Color(0xFF0D3D22))
