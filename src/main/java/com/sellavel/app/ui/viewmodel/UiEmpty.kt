package com.sellavel.app.ui.viewmodel

/** Sentinel object used as the type parameter for [UiState] variants that have nothing to return */
object UiEmpty
