/*
 * Edits the signed-in user's name, phone, city and photo. Each field reads a state flow on the
 * view model and writes each change straight back into it, so the view model holds the unsaved
 * draft. The photo picker does the same with the chosen image's URI. Pressing save calls the view
 * model's save with the context. When its success flag turns true, the screen clears the flag and
 * then calls onSaved. Any error the view model reports is shown above the button.
 */
package com.sellavel.app.ui.screens.editprofile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.CityAutocompleteField
import com.sellavel.app.ui.components.PrimaryCtaButton
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.viewmodel.EditProfileViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** Name, phone, city and photo of the signed-in user, saved through [EditProfileViewModel.save]. */
@Composable
fun EditProfileScreen(onBack: () -> Unit, onSaved: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val vm = sellaVelViewModel { EditProfileViewModel(container.authRepository, container.userRepository) }
    val name by vm.name.collectAsState()
    val phone by vm.phone.collectAsState()
    val city by vm.city.collectAsState()
    val avatarUri by vm.avatarUri.collectAsState()
    val isSaving by vm.isSaving.collectAsState()
    val saveSuccess by vm.saveSuccess.collectAsState()
    val error by vm.error.collectAsState()
    // The stored user is read straight from the auth repository. It supplies the saved photo URL
    // for as long as no new photo has been picked.
    val user by container.authRepository.currentUser.collectAsState()
    // The picker returns a null URI when it is closed without a choice, and in that case the
    // current photo is kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.avatarUri.value = uri
    }

    // The effect is keyed on the flag, so it runs again each time the flag changes. Resetting the
    // flag before calling onSaved lets a later successful save change the key from false to true
    // and fire the effect again. It also stops a recomposition from seeing true a second time.
    LaunchedEffect(saveSuccess) {
        if (saveSuccess) {
            vm.resetSuccess()
            onSaved()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.edit_profile_title), onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.Center,
            ) {
                // A newly picked URI wins over the stored URL. A blank stored URL becomes null, so
                // the camera icon is shown instead of an image load for an empty address. The type
                // is Any? because the value is either a Uri or a String, and AsyncImage takes
                // both.
                val photo: Any? = avatarUri ?: user?.avatarUrl?.ifBlank { null }
                if (photo != null) {
                    AsyncImage(model = photo, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(stringResource(R.string.edit_profile_hint_avatar), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = name,
                onValueChange = { vm.name.value = it },
                label = { Text(stringResource(R.string.edit_profile_full_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { vm.phone.value = it },
                label = { Text(stringResource(R.string.edit_profile_phone)) },
                singleLine = true,
                // A phone number reads left to right in any layout.
                textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            CityAutocompleteField(
                value = city,
                onCitySelected = { vm.city.value = it.toString() },
                locationRepository = container.locationRepository,
                label = stringResource(R.string.edit_profile_city),
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error shows nothing, so the button moves up when no error is set.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            // While isSaving is true, the button shows the saving label and its loading state.
            // Both come from the same flag.
            PrimaryCtaButton(
                text = stringResource(if (isSaving) R.string.edit_profile_saving else R.string.edit_profile_save),
                onClick = { vm.save(context) },
                isLoading = isSaving,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
