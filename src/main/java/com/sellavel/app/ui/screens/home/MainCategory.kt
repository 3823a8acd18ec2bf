/*
 * Holds a home category's display name, its icon and its category id.
 */
package com.sellavel.app.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

data class MainCategory(val name: String, val icon: ImageVector, val categoryId: String)
