/*
 * Holds editable profile fields seeded from the signed-in user and saves them in one profile
 * update. A picked image is read and uploaded first, and its returned URL joins the trimmed text
 * fields. Progress, success and error are separate flows, and resetSuccess clears the success flag
 * so a later save can raise it again.
 */
package com.sellavel.app.ui.viewmodel

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.UserRepository
import com.sellavel.app.util.UriUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditProfileViewModel(
    private val authRepo: AuthRepository, private val userRepo: UserRepository
) : ViewModel() {
    /**
     * Seeded once at construction; a null user or field gives an empty string, and later changes
     * to the current user do not reach these fields.
     */
    val name = MutableStateFlow(authRepo.currentUser.value?.name ?: "")
    val phone = MutableStateFlow(authRepo.currentUser.value?.phone ?: "")
    val city = MutableStateFlow(authRepo.currentUser.value?.city ?: "")
    var avatarUri = MutableStateFlow<Uri?>(null)
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()
    private val _saveSuccess = MutableStateFlow(false)
    val saveSuccess: StateFlow<Boolean> = _saveSuccess.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Validation runs before anything is launched. A missing user id or a trimmed name shorter
     * than two characters sets an error and returns without saving; for example, " a " trims to
     * length 1 and is rejected.
     */
    fun save(context: Context) {
        val uid = authRepo.currentUserId ?: run {
            _error.value = "يجب تسجيل الدخول"
            return
        }
        if (name.value.trim().length < 2) {
            _error.value = "الاسم قصير"
            return
        }
        viewModelScope.launch {
            _isSaving.value = true
            _error.value = null
            var newAvatarUrl: String? = null
            // If the bytes cannot be read or the upload returns null, newAvatarUrl stays null, so
            // avatar_url is left out of the updates and the stored avatar is not replaced.
            avatarUri.value?.let { uri ->
                val bytes = UriUtils.uriToByteArray(context, uri)
                if (bytes != null) {
                    val fileName = UriUtils.getFileName(context, uri)
                    val mimeType = UriUtils.getMimeType(context, uri)
                    newAvatarUrl = userRepo.uploadAvatar(uid, bytes, fileName, mimeType)
                }
            }
            val updates = mutableMapOf(
                "name" to name.value.trim(),
                "phone" to phone.value.trim(),
                "city" to city.value.trim()
            )
            newAvatarUrl?.let { updates["avatar_url"] = it }
            val success = authRepo.updateProfile(updates)
            if (success) _saveSuccess.value = true else _error.value = "فشل الحفظ"
            _isSaving.value = false
        }
    }

    fun resetSuccess() {
        _saveSuccess.value = false
    }
}
