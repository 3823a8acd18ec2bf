package com.sellavel.app.ui.viewmodel

import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer

/**
 * Resolves a ViewModel through a factory that builds it with [create].
 */
@Composable
inline fun <reified VM : ViewModel> sellaVelViewModel(crossinline create: () -> VM): VM {
    // A new factory is built on every recomposition, but viewModel() calls it only when this owner
    // has no VM yet. So create runs once per owner.
    val factory = InitializerViewModelFactoryBuilder().apply {
        initializer { create() }
    }.build()
    return viewModel(factory = factory)
}

/**
 * Same as [sellaVelViewModel] but hands the lambda a [SavedStateHandle] created
 * from the creation extras.
 */
@Composable
inline fun <reified VM : ViewModel> sellaVelViewModelWithHandle(crossinline create: (SavedStateHandle) -> VM): VM {
    val factory = InitializerViewModelFactoryBuilder().apply {
        // createSavedStateHandle() reads the creation extras supplied to this initializer.
        initializer { create(createSavedStateHandle()) }
    }.build()
    return viewModel(factory = factory)
}
