package com.sellavel.app.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellavel.app.data.image.ImageProcessor
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.model.SpecCatalog
import com.sellavel.app.data.remote.AuthRepository
import com.sellavel.app.data.remote.CityEntry
import com.sellavel.app.data.remote.LocationRepository
import com.sellavel.app.data.remote.ProductRepository
import com.sellavel.app.util.UriUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Holds all the in-progress form state for the "Post Ad" multi-step wizard.
 *
 * Form fields are kept in [SavedStateHandle] so a process death (or a config change) doesn't
 * wipe a half-filled ad.
 */
class PostAdViewModel(
    private val productRepo: ProductRepository,
    private val authRepo: AuthRepository,
    private val locationRepo: LocationRepository,
    private val savedStateHandle: SavedStateHandle,
    private val imageProcessor: ImageProcessor = ImageProcessor(),
) : ViewModel() {

    // ---- Form fields — all backed by SavedStateHandle ----
    val title = persistedFlow("title", "")
    val description = persistedFlow("description", "")
    val price = persistedFlow("price", "")
    val categoryId = persistedFlow("categoryId", "")           // sub-category id (selected)
    val mainCategoryId = persistedFlow("mainCategoryId", "")   // parent category id — used to load sub-categories
    val locationCity = persistedFlow("locationCity", "")
    val locationLat = persistedFlow<Double?>("locationLat", null)
    val locationLng = persistedFlow<Double?>("locationLng", null)
    val negotiable = persistedFlow("negotiable", true)
    val condition = persistedFlow("condition", "used")
    val currencyCode = persistedFlow("currencyCode", "EUR")

    /** Single cover photo (the listing's primary image). Null = no cover yet. */
    val coverPhotoUri = persistedFlow<Uri?>("coverPhotoUri", null)

    /** True iff a cover photo has been picked; kept in sync with [coverPhotoUri]. */
    private val _hasCoverPhoto = MutableStateFlow(coverPhotoUri.value != null)
    val hasCoverPhoto: StateFlow<Boolean> = _hasCoverPhoto.asStateFlow()

    /** Additional gallery photos (up to [MAX_ADDITIONAL_PHOTOS]). */
    val additionalPhotoUris = persistedFlow<List<Uri>>("additionalPhotoUris", emptyList())

    // ---- Category selection ----
    /** All categories: the server list, or the static [CategoryCatalog] when the server returns none. */
    private val _allCategories = MutableStateFlow<List<Category>>(emptyList())

    /**
     * IDs the server returned for the categories.
     *
     * Publish refuses a `finalCategoryId` that is not in this set. When the set is
     * empty (the server returned no categories) the check is skipped.
     */
    private var serverKnownIds: Set<String> = emptySet()

    /** Root categories. */
    val mainCategories: StateFlow<List<Category>> =
        _allCategories
            .map { all -> all.filter { it.parentId == null } }
            .asState(_allCategories.value.filter { it.parentId == null })

    /** Sub-categories of the currently selected main category; empty while none is selected. */
    val subCategories: StateFlow<List<Category>> =
        combine(_allCategories, mainCategoryId) { all, parent ->
            if (parent.isEmpty()) emptyList() else all.filter { it.parentId == parent }
        }.asState(emptyList())

    /** All categories (main + sub). */
    val categories: StateFlow<List<Category>> = _allCategories.asStateFlow()

    // ---- Smart Specs ----
    /** All schema-driven spec answers for the current sub-category, keyed by SpecField.key. */
    val specs = persistedFlow("specs", emptyMap<String, String>())

    /** True when the listing is marked as commercial (merchant). */
    val isCommercial = persistedFlow("isCommercial", false)

    init {
        Log.d("SellaVel/PostAd", "ViewModel init. Title length: ${title.value.length}, HasCover: ${coverPhotoUri.value != null}")
        // Keep _hasCoverPhoto in sync with coverPhotoUri
        viewModelScope.launch {
            coverPhotoUri.collect {
                _hasCoverPhoto.value = it != null
            }
        }
        // Prefetch all categories. A non-empty server list is used and its ids become
        // [serverKnownIds]; on an empty list or an error the static catalog is shown
        // and publish skips the category check.
        viewModelScope.launch {
            val dbCats = try {
                // A thrown error is handled like an empty reply, so serverKnownIds stays empty and
                // the static catalog is shown.
                productRepo.getCategories()
            } catch (e: Exception) {
                emptyList()
            }
            if (dbCats.isNotEmpty()) {
                // Set before the list is published, so anything that sees server categories can
                // rely on the ids being known.
                serverKnownIds = dbCats.map { it.id }.toSet()
                _allCategories.value = CategoryCatalog.sortedByPopularity(dbCats)
                Log.d("SellaVel/PostAd", "categories source=server count=${dbCats.size}")
            } else {
                Log.w(
                    "SellaVel/PostAd",
                    "categories: server returned 0 rows; using static catalog fallback " +
                        "(publish will be unvalidated — user MUST re-pick after reconnect)",
                )
                _allCategories.value = CategoryCatalog.allCategories
            }
        }
    }

    // ---- Edit Mode ----
    /** True while [loadForEdit] is fetching the existing listing. */
    private val _isLoadingForEdit = MutableStateFlow(false)
    val isLoadingForEdit: StateFlow<Boolean> = _isLoadingForEdit.asStateFlow()

    /**
     * Generic persisted MutableStateFlow helper. Reads from SavedStateHandle on creation,
     * then writes changes back to it on every emission so a process death is transparent.
     */
    private fun <T> persistedFlow(
        key: String,
        initial: T,
    ): MutableStateFlow<T> {
        // A saved null falls back to initial, so a nullable key always comes back with its
        // default. The collector also writes the starting value back, so the key exists in the
        // handle even if the field is never edited.
        val saved = savedStateHandle.get<T>(key)
        // Only values the SavedStateHandle can store survive process death; Uri, List<Uri> and
        // Map<String, String> all rely on that.
        val flow = MutableStateFlow(saved ?: initial)
        viewModelScope.launch {
            flow.collect { value -> savedStateHandle[key] = value }
        }
        return flow
    }

    private fun <T> Flow<T>.asState(initial: T): StateFlow<T> {
        val sf = MutableStateFlow(initial)
        // The returned flow shows the initial value until this collector runs. mainCategories
        // starts empty because _allCategories is still empty here.
        viewModelScope.launch { collect { sf.value = it } }
        return sf.asStateFlow()
    }

    // ---- Selection helpers ----
    fun setCity(entry: CityEntry) {
        // City name and coordinates are always written together so they describe the same entry.
        locationCity.value = entry.toString()
        locationLat.value = entry.lat
        locationLng.value = entry.lng
    }

    fun setCoverPhoto(uri: Uri?) {
        Log.d("SellaVel/PostAd", "setCoverPhoto uri=${uri?.toString()?.take(64)}")
        coverPhotoUri.value = uri
    }

    /** Remove an individual gallery photo. */
    fun removeAdditionalPhoto(uri: Uri) {
        // Removes only the first matching Uri. replacePhotosFrom keeps the list free of
        // duplicates.
        additionalPhotoUris.value = additionalPhotoUris.value - uri
    }

    /**
     * Replace the slice of [additionalPhotoUris] starting at [index] with [uris], keeping
     * everything before and after that range untouched.
     *
     * Total is clamped to [MAX_ADDITIONAL_PHOTOS]. When [index] is past the end of the list
     * the new URIs are simply appended.
     */
    fun replacePhotosFrom(index: Int, uris: List<Uri>) {
        if (uris.isEmpty()) return
        val current = additionalPhotoUris.value
        // Example: current [a,b,c,d], index 1, uris [x,y] gives before [a], afterStart 3, after
        // [d], result [a,x,y,d]. Index 9 clamps to 4 and simply appends; a negative index becomes
        // 0.
        val start = index.coerceIn(0, current.size)
        val before = if (start < current.size) current.subList(0, start) else current
        // Entries covered by the new uris are dropped. More uris than remaining slots leaves after
        // empty.
        val afterStart = (start + uris.size).coerceAtMost(current.size)
        val after = if (afterStart < current.size) current.subList(afterStart, current.size) else emptyList()

        // distinct keeps the first copy of a repeated Uri, and take drops the tail beyond
        // MAX_ADDITIONAL_PHOTOS. The list can therefore end up shorter than before + uris + after.
        val merged = (before + uris + after)
            .distinct()
            .take(MAX_ADDITIONAL_PHOTOS)
        additionalPhotoUris.value = merged
    }

    /** Pick a main category — also resets the sub-category selection and clears dependent specs. */
    fun selectMainCategory(id: String) {
        // Spec fields depend on both ids, so the sub-category and the answers are cleared whenever
        // the parent changes.
        mainCategoryId.value = id
        categoryId.value = ""   // force re-pick of sub-category
        clearSpecs()
    }

    /** Marks the listing as Commercial (merchant) or Private. */
    fun setCommercial(value: Boolean) { isCommercial.value = value }

    /** Set or remove a single spec field value. Pass empty string to remove the spec. */
    fun setSpec(key: String, value: String) {
        val current = specs.value.toMutableMap()
        // An empty value removes the key. A whitespace-only value is stored but still fails the
        // required check, which trims.
        if (value.isEmpty()) current.remove(key) else current[key] = value
        specs.value = current
    }

    /** Wipe all spec answers (e.g. after main category change). */
    fun clearSpecs() { specs.value = emptyMap() }

    /** Validates only required spec fields for the current sub-category. */
    private fun validateSpecRequiredFields(): Boolean {
        val parent = mainCategoryId.value
        val leaf = categoryId.value
        val fields = SpecCatalog.fieldsFor(parent, leaf)
        // A category with no spec schema always passes.
        if (fields.isEmpty()) return true
        return fields.filter { it.required }.all { specs.value[it.key]?.trim()?.isNotEmpty() == true }
    }

    // ---- Validation ----
    private fun validate(): String? = when {
        title.value.trim().length < 4 -> "العنوان قصير جداً (٤ أحرف على الأقل)"
        // Either id is enough because publish and saveEdit fall back to mainCategoryId when no
        // sub-category is picked.
        categoryId.value.isBlank() && mainCategoryId.value.isBlank() -> "يرجى اختيار القسم"
        // "0", "-5" and non-numbers are rejected.
        price.value.trim().toDoubleOrNull().let { it == null || it <= 0.0 } -> "يرجى إدخال سعر صحيح أكبر من صفر"
        locationCity.value.isBlank() -> "يرجى تحديد المدينة"
        coverPhotoUri.value == null -> "يرجى إضافة صورة الغلاف على الأقل"
        !validateSpecRequiredFields() -> "يرجى تعبئة الحقول الإضافية للقسم المختار"
        else -> null
    }

    /**
     * Validation for editing an existing listing.
     *
     * Same as [validate] except that `coverPhotoUri` is not checked: [loadForEdit]
     * clears it, and a null cover keeps the existing one.
     */
    private fun validateForEdit(): String? = when {
        title.value.trim().length < 4 -> "العنوان قصير جداً (٤ أحرف على الأقل)"
        categoryId.value.isBlank() && mainCategoryId.value.isBlank() -> "يرجى اختيار القسم"
        price.value.trim().toDoubleOrNull().let { it == null || it <= 0.0 } -> "يرجى إدخال سعر صحيح أكبر من صفر"
        locationCity.value.isBlank() -> "يرجى تحديد المدينة"
        !validateSpecRequiredFields() -> "يرجى تعبئة الحقول الإضافية للقسم المختار"
        else -> null
    }

    /**
     * Returns an error message describing what's wrong with the given wizard step,
     * or null if the step is valid (i.e. the user can advance).
     */
    fun canAdvanceFromStep(step: Int): String? = when (step) {
        // Step 0 is the cover, 1 is details and category, and 2 is location. Any other step index
        // always passes.
        0 -> if (coverPhotoUri.value == null) "يرجى إضافة صورة الغلاف أولاً" else null
        1 -> when {
            title.value.trim().length < 4 -> "العنوان قصير جداً (٤ أحرف على الأقل)"
            categoryId.value.isBlank() && mainCategoryId.value.isBlank() -> "يرجى اختيار القسم"
            price.value.trim().toDoubleOrNull().let { it == null || it <= 0.0 } -> "يرجى إدخال سعر صحيح أكبر من صفر"
            !validateSpecRequiredFields() -> "يرجى تعبئة الحقول الإضافية للقسم المختار"
            else -> null
        }
        2 -> if (locationCity.value.isBlank()) "يرجى تحديد المدينة" else null
        else -> null
    }

    /** Try to advance; sets [error] on failure. Returns true if validation passed. */
    fun tryAdvance(step: Int): Boolean {
        val err = canAdvanceFromStep(step)
        if (err != null) {
            _error.value = err
            return false
        }
        // A stale message from an earlier failed step is cleared on success.
        _error.value = null
        return true
    }

    // ---- Publish ----
    fun publish(context: Context) {
        val userId = authRepo.currentUserId
        if (userId == null) {
            _error.value = "يجب تسجيل الدخول أولاً"
            return
        }
        // Login and validation run before launching, so isPublishing never turns on for these
        // failures.
        val validationError = validate()
        if (validationError != null) {
            _error.value = validationError
            return
        }

        viewModelScope.launch {
            _isPublishing.value = true
            _error.value = null

            // Resolve cover photo URL
            val coverUri = coverPhotoUri.value
            // coverPhotoUri is read again inside the coroutine. This check covers it being null by
            // then.
            if (coverUri == null) {
                _isPublishing.value = false
                _error.value = "صورة الغلاف مفقودة"
                return@launch
            }
            // The downscaled bytes are tried first. Raw bytes are sent only when downscaling
            // returns null.
            val coverBytes = imageProcessor.downscaleToJpeg(coverUri, context)
                ?: UriUtils.uriToByteArray(context, coverUri)        // fallback
            if (coverBytes == null) {
                _isPublishing.value = false
                _error.value = "تعذّر قراءة صورة الغلاف"
                return@launch
            }
            val coverName = UriUtils.getFileName(context, coverUri)
            val coverMime = UriUtils.getMimeType(context, coverUri)
            // A failed cover upload aborts the whole publish, and no listing is created.
            val coverUrl = productRepo.uploadProductImage(coverBytes, coverName, coverMime)
                ?: run {
                    _isPublishing.value = false
                    _error.value = "تعذّر رفع صورة الغلاف. تأكد من اتصالك بالإنترنت."
                    return@launch
                }

            val additionalUrls = mutableListOf<String>()
            // Uploads run one at a time in list order. A photo that can't be read or uploaded is
            // skipped, and the listing is created with the rest.
            additionalPhotoUris.value.forEach { uri ->
                val bytes = imageProcessor.downscaleToJpeg(uri, context)
                    ?: UriUtils.uriToByteArray(context, uri)
                if (bytes != null) {
                    val name = UriUtils.getFileName(context, uri)
                    val mime = UriUtils.getMimeType(context, uri)
                    productRepo.uploadProductImage(bytes, name, mime)?.let { additionalUrls.add(it) }
                }
            }

            // An empty sub-category falls back to the main category id.
            val finalCategoryId = categoryId.value.takeIf { it.isNotEmpty() } ?: mainCategoryId.value
            Log.d("SellaVel/PostAd", "publish finalCategoryId=$finalCategoryId serverKnown=${serverKnownIds.size}")

            // ── CATEGORY VALIDATION ──
            // Refuse a category id that the server didn't list; the user has to re-pick.
            if (serverKnownIds.isNotEmpty() && finalCategoryId !in serverKnownIds) {
                _isPublishing.value = false
                _error.value = "القسم المختار غير متاح على الخادم. يرجى إعادة اختيار قسم فرعي"
                Log.w(
                    "SellaVel/PostAd",
                    "publish aborted: finalCategoryId='$finalCategoryId' not in serverKnownIds " +
                        "(size=${serverKnownIds.size}; first 3 known=${serverKnownIds.take(3)})",
                )
                return@launch
            }

            val result = productRepo.createProduct(
                title = title.value.trim(),
                description = description.value.trim(),
                price = price.value.trim().toDoubleOrNull() ?: 0.0,
                currency = currencyCode.value,
                negotiable = negotiable.value,
                condition = condition.value,
                categoryId = finalCategoryId,
                locationCity = locationCity.value,
                locationLat = locationLat.value,
                locationLng = locationLng.value,
                coverImageUrl = coverUrl,
                additionalImageUrls = additionalUrls,
                sellerId = userId,
                specs = specs.value,
                isCommercial = isCommercial.value,
            )

            // Cleared before the outcome is set, on both branches.
            _isPublishing.value = false
            when (result) {
                is ProductRepository.CreateResult.Success -> {
                    // Success is signalled by a non-null id. resetPublished sets it back to null
                    // so another success can be observed.
                    _publishedProductId.value = result.productId
                }
                is ProductRepository.CreateResult.Failure -> {
                    _error.value = result.error
                }
            }
        }
    }

    // ---- Status ----
    private val _isPublishing = MutableStateFlow(false)
    /**
     * These status flows are initialized after the init block and the form fields. Nothing that
     * runs during construction may touch them.
     */
    val isPublishing = _isPublishing.asStateFlow()

    private val _publishedProductId = MutableStateFlow<String?>(null)
    val publishedProductId = _publishedProductId.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    fun clearError() { _error.value = null }
    fun resetPublished() { _publishedProductId.value = null }

    // ---- Edit Mode: load + save an existing listing ----

    /**
     * Fetch the existing product row and populate every form field.
     */
    fun loadForEdit(productId: String) {
        if (productId.isBlank()) {
            _error.value = "معرّف المنتج مفقود"
            return
        }
        viewModelScope.launch {
            _isLoadingForEdit.value = true
            _error.value = null
            try {
                val product = productRepo.getProduct(productId)
                if (product == null) {
                    _error.value = "تعذّر تحميل المنتج. تأكد من الاتصال بالإنترنت."
                    return@launch
                }

                // ── Populate every form field ──
                title.value = product.title
                description.value = product.description
                price.value = product.price.toString().let { if (it == "0.0") "" else it }
                currencyCode.value = product.currency
                negotiable.value = product.negotiable
                condition.value = product.condition
                locationCity.value = product.locationCity
                locationLat.value = product.locationLat
                locationLng.value = product.locationLng
                isCommercial.value = product.isCommercial
                // Blank answers are dropped to keep the rule from setSpec that no spec is stored
                // as empty.
                specs.value = (product.specs ?: emptyMap()).filter { it.value.isNotBlank() }

                // ── Category resume ──
                // The main category falls back to the product's own category id when
                // the category has no parent.
                categoryId.value = product.categoryId
                val parent = product.category?.parentId
                // With no parent, main and sub both hold the product's own id. subCategories then
                // lists that id's children.
                mainCategoryId.value = parent ?: product.categoryId

                // Photos are not reloaded; a null cover means "keep existing".
                coverPhotoUri.value = null
                additionalPhotoUris.value = emptyList()
            } catch (e: Exception) {
                Log.e("SellaVel/PostAd", "loadForEdit failed", e)
                // The shown message is capped at 80 characters of the exception text.
                val safe = e.message?.take(80) ?: "خطأ غير معروف"
                _error.value = "تعذّر تحميل المنتج: $safe"
            } finally {
                // This also runs on the early return when the product is null, so the loading flag
                // is always reset.
                _isLoadingForEdit.value = false
            }
        }
    }

    /**
     * Save an in-progress edit. Photos are left unchanged.
     *
     * @param productId Target product id (the listing being edited).
     */
    fun saveEdit(context: Context, productId: String) {
        if (productId.isBlank()) {
            _error.value = "معرّف المنتج مفقود"
            return
        }
        val uid = authRepo.currentUserId
        // A blank user id is rejected here as well as null.
        if (uid.isNullOrBlank()) {
            _error.value = "يجب تسجيل الدخول أولاً"
            return
        }
        // Edit-mode validation skips the cover-photo check.
        val validationError = validateForEdit()
        if (validationError != null) {
            _error.value = validationError
            return
        }

        viewModelScope.launch {
            _isPublishing.value = true
            _error.value = null

            val ok = productRepo.updateProduct(
                productId = productId,
                title = title.value.trim(),
                description = description.value.trim(),
                price = price.value.trim().toDoubleOrNull(),
                negotiable = negotiable.value,
                condition = condition.value,
                categoryId = categoryId.value.takeIf { it.isNotEmpty() } ?: mainCategoryId.value,
                locationCity = locationCity.value,
                locationLat = locationLat.value,
                locationLng = locationLng.value,
                coverImageUrl = null,
                isCommercial = isCommercial.value,
                currency = currencyCode.value,
                specs = specs.value,
            )

            _isPublishing.value = false
            if (ok) {
                // Success is signalled through publishedProductId.
                _publishedProductId.value = productId
            } else {
                _error.value = "تعذّر حفظ التعديلات. تحقق من الاتصال بالإنترنت وحاول مجدداً."
            }
        }
    }

    companion object {
        /** Max additional photos beyond the single cover image. */
        const val MAX_ADDITIONAL_PHOTOS = 10
    }
}
