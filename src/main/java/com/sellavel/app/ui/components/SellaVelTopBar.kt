package com.sellavel.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sellavel.app.R

/**
 * The top bar of every screen with a back arrow. TopAppBar's default window insets include the
 * status bar, so the bar itself keeps its content below it: the navigation graph applies no top
 * inset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellaVelTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
            }
        },
    )
}
