/*
 * Defines the app's fixed palette as top-level Compose colors. Each color is built from a packed
 * 0xAARRGGBB value, and every entry uses full alpha.
 */
package com.sellavel.app

import androidx.compose.ui.graphics.Color

val EmeraldGreen = Color(0xFF1A6B3C)
val GoldAccent = Color(0xFFC8962B)
val DeepGreen = Color(0xFF0D3D22)
val BackgroundCreme = Color(0xFFFAF8F3)
val SurfaceWhite = Color(0xFFFFFFFF)
val SurfaceDim = Color(0xFFF2EFE9)
val UnreadBadge = Color(0xFFB3261E)
val OnlineStatus = Color(0xFF4CAF50)
val OutlineVariant = Color(0xFFDCD9D9)
val OnSurfacePrimary = Color(0xFF1C1B1F)
val OnSurfaceSecondary = Color(0xFF49454F)
val OnSurfaceDisabled = Color(0xFF938F99)
