package com.sellavel.app.ui.screens.postad

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellavel.app.R
import com.sellavel.app.ads.InterstitialAdManager
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.PostAdViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModelWithHandle

/** The form's steps, as PostAdViewModel.canAdvanceFromStep numbers them. */
private val stepLabels = listOf(R.string.post_ad_step_photos, R.string.post_ad_step_details, R.string.post_ad_step_location)

@Composable
private fun postAdViewModel(): PostAdViewModel {
    val container = LocalAppContainer.current
    return sellaVelViewModelWithHandle { handle ->
        PostAdViewModel(container.productRepository, container.authRepository, container.locationRepository, handle)
    }
}

/**
 * Post an ad in three steps: photos, details, location. Once published, the preloaded
 * interstitial is shown and the new product's id handed on in its onDone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostAdScreen(onSubmitted: (String) -> Unit, onBack: () -> Unit) {
    val vm = postAdViewModel()
    val activity = LocalContext.current as Activity
    val published by vm.publishedProductId.collectAsState()
    LaunchedEffect(published) {
        val id = published ?: return@LaunchedEffect
        vm.resetPublished()
        InterstitialAdManager.show(activity) { onSubmitted(id) }
    }
    PostAdForm(
        vm = vm,
        steps = listOf(0, 1, 2),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.post_ad_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.post_ad_close_cd))
                    }
                },
            )
        },
        submitLabel = stringResource(R.string.ad_publish),
        onSubmit = { vm.publish(activity) },
        onBack = onBack,
    )
}

/**
 * The post-ad form filled from an existing listing. Photos are not reloaded nor saved by the view
 * model, so the photos step gives way to a note and the form starts at the details.
 */
@Composable
fun EditListingScreen(productId: String, onBack: () -> Unit, onSaved: (String) -> Unit) {
    val vm = postAdViewModel()
    val context = LocalContext.current
    // Loaded once per entry; the fields then live in the view model's SavedStateHandle.
    var loaded by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(productId) {
        if (!loaded) vm.loadForEdit(productId)
        loaded = true
    }
    val saved by vm.publishedProductId.collectAsState()
    LaunchedEffect(saved) {
        val id = saved ?: return@LaunchedEffect
        vm.resetPublished()
        onSaved(id)
    }
    val isLoading by vm.isLoadingForEdit.collectAsState()
    PostAdForm(
        vm = vm,
        steps = listOf(1, 2),
        topBar = { SellaVelTopBar(title = stringResource(R.string.edit_ad_title), onBack = onBack) },
        submitLabel = stringResource(R.string.save),
        onSubmit = { vm.saveEdit(context, productId) },
        onBack = onBack,
        isLoading = isLoading,
        photosNote = true,
    )
}

@Composable
private fun PostAdForm(
    vm: PostAdViewModel,
    steps: List<Int>,
    topBar: @Composable () -> Unit,
    submitLabel: String,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    isLoading: Boolean = false,
    photosNote: Boolean = false,
) {
    var index by rememberSaveable { mutableIntStateOf(0) }
    val step = steps[index]
    val error by vm.error.collectAsState()
    val isPublishing by vm.isPublishing.collectAsState()
    val last = index == steps.lastIndex
    val goBack: () -> Unit = {
        vm.clearError()
        if (index > 0) index-- else onBack()
    }
    BackHandler(onBack = goBack)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        topBar()
        StepIndicator(steps, index)
        if (isPublishing) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (isLoading) {
            CircularProgressIndicator(Modifier.padding(32.dp).align(Alignment.CenterHorizontally))
            return@Column
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (step) {
                0 -> PhotosStep(vm)
                1 -> DetailsStep(vm, showSpecErrors = error != null, photosNote = photosNote)
                else -> LocationStep(vm)
            }
        }
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (index > 0) {
                    OutlinedButton(onClick = goBack, enabled = !isPublishing, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.ad_back))
                    }
                }
                PrimaryCtaButton(
                    text = if (last) submitLabel else stringResource(R.string.ad_next),
                    onClick = { if (last) onSubmit() else if (vm.tryAdvance(step)) index++ },
                    isLoading = isPublishing,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun StepIndicator(steps: List<Int>, index: Int) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        steps.forEachIndexed { i, step ->
            val current = i == index
            Text(
                text = "${i + 1}. " + stringResource(stepLabels[step]),
                color = if (i <= index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
