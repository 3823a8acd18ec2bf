package com.sellavel.app.di

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provided by MainActivity around the whole UI, so any composable can read the container.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("LocalAppContainer not provided; MainActivity sets it around SellaVelApp")
}
