/*
 * Picks a light or dark Material 3 color scheme from the darkTheme flag, paints the system status
 * and navigation bars with that scheme's surface color and sets their icon contrast, then passes
 * the scheme, the app's shapes and its typography to content through MaterialTheme. The window
 * changes run as a side effect, and only outside edit mode.
 */
package com.sellavel.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Built from the shared palette values; roles not passed here, such as tertiary, keep the
 * lightColorScheme defaults.
 */
private val SellaVelLightColorScheme = lightColorScheme(
    primary = emeraldGreen,
    onPrimary = Color.White,
    primaryContainer = emeraldSurface,
    onPrimaryContainer = emeraldGreen,
    secondary = goldAccent,
    onSecondary = Color.White,
    secondaryContainer = goldAccent.copy(alpha = 0.10f),
    onSecondaryContainer = goldAccent,
    background = Color(0xFFFAF8F3),
    onBackground = Color(0xFF1C1B1F),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFF2EFE9),
    onSurfaceVariant = Color(0xFF49454F),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFDCD9D9),
    outlineVariant = Color(0xFFDCD9D9)
)

/**
 * Uses literal colors instead of the shared palette; roles not passed here keep the
 * darkColorScheme defaults.
 */
private val SellaVelDarkColorScheme = darkColorScheme(
    primary = Color(0xFF81D69A),
    onPrimary = Color(0xFF003919),
    primaryContainer = Color(0xFF005228),
    onPrimaryContainer = Color(0xFF9DF2B4),
    background = Color(0xFF1A1C18),
    onBackground = Color(0xFFE2E3DD),
    surface = Color(0xFF1A1C18),
    onSurface = Color(0xFFE2E3DD),
    surfaceVariant = Color(0xFF424940),
    onSurfaceVariant = Color(0xFFC1C9BE),
    outline = Color(0xFF8B9389),
    outlineVariant = Color(0xFF424940),
    secondary = Color(0xFFEBC16B),
    onSecondary = Color(0xFF452B00),
    secondaryContainer = Color(0xFF634000),
    onSecondaryContainer = Color(0xFFFFDFA0),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)

/**
 * darkTheme defaults to the system setting, so callers pass it only to force one mode.
 */
@Composable
fun SellaVelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) SellaVelDarkColorScheme else SellaVelLightColorScheme

    val view = LocalView.current
    // Skipped in previews, where the view's context need not be an Activity and the cast below
    // would throw.
    if (!view.isInEditMode) {
        // Runs after every successful composition, so the bar colors follow any change of
        // darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.surface.toArgb()
            window.navigationBarColor = colorScheme.surface.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light bar appearance gives dark icons, which suit the light surface when darkTheme
            // is false.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = SellaVelShapes,
        typography = Typography,
        content = content
    )
}
