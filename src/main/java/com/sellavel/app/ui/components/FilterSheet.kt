/*
 * Shows a modal bottom sheet where the user picks a main category, an optional subcategory, spec
 * values, a price range and a condition, then hands the result back through onApply. The sheet
 * edits its own working copy of the filters and the main category id, seeded from the caller's
 * values, and the caller sees nothing until Apply is tapped. The subcategory list comes from the
 * chosen main category. Spec fields come from SpecCatalog for the main and subcategory pair: four
 * known keys are stored in fixed FilterValues fields and every other key goes into dynamicSpecs.
 * The helpers below draw the section titles, text fields and selectable chips used by these
 * sections.
 */
package com.sellavel.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SquareFoot
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellavel.app.R
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryNames
import com.sellavel.app.data.model.SpecCatalog
import com.sellavel.app.data.model.SpecField
import com.sellavel.app.data.model.SpecType

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FilterSheet(
    categories: List<Category>,
    selectedCategory: String,
    currentFilters: FilterValues,
    onApply: (String, FilterValues) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, so the long scrolling
    // form is not first shown half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // Split the selected category into its main category and subcategory
    val initialMainAndSub = remember(selectedCategory, categories) {
        // An id that matches no category gives ("", ""), which the sheet treats as no main
        // category chosen. A top-level id "p" gives ("p", ""), and a child "x" of "p" gives ("p",
        // "x").
        val cat = categories.find { it.id == selectedCategory }
        when {
            cat == null -> "" to ""
            cat.parentId == null -> selectedCategory to ""
            else -> (cat.parentId ?: "") to selectedCategory
        }
    }
    
    // These remember calls have no keys, so the working state is seeded only when the sheet first
    // composes. Later changes to selectedCategory or currentFilters while the sheet is open do not
    // reset what the user has edited.
    var mainCategoryId by remember { mutableStateOf(initialMainAndSub.first) }
    // The subcategory always comes from the split above, not from currentFilters, so it agrees
    // with the category the caller passed in.
    var filters by remember { mutableStateOf(currentFilters.copy(subcategoryId = initialMainAndSub.second)) }

    val isDarkSheet = isSystemInDarkTheme()

    // Top-level categories, unique by id
    val mainCategories = remember(categories) { 
        categories.filter { it.parentId == null }.distinctBy { it.id } 
    }
    
    // This is null while mainCategoryId is empty or names an id that is not a top-level category.
    val selectedMainCat = remember(mainCategoryId, mainCategories) {
        mainCategories.find { it.id == mainCategoryId }
    }
    
    // This is keyed on the resolved category object, so the list is rebuilt when the main choice
    // or the category list changes. With no main category the list is empty and the subcategory
    // section stays hidden.
    val subCategories = remember(selectedMainCat, categories) {
        if (selectedMainCat == null) emptyList()
        else categories.filter { it.parentId == selectedMainCat.id }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.filter_sheet_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF1D1B20)
                )
                // Reset only clears the sheet's working copy back to FilterValues defaults and
                // drops the main category. Nothing reaches the caller until Apply, and dismissing
                // afterwards leaves the caller's filters as they were.
                TextButton(onClick = {
                    filters = FilterValues()
                    mainCategoryId = ""
                }) {
                    Text(stringResource(R.string.filter_reset), color = Color(0xFFD32F2F), fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(16.dp))

            // #1 Main Category Section
            SectionTitle(stringResource(R.string.filter_main_category))
            
            // This is local to the sheet and starts collapsed each time the sheet is composed. It
            // is separate from the filter state, so Reset does not close an open list.
            var mainExpanded by remember { mutableStateOf(false) }
            val mainPlaceholder = stringResource(R.string.filter_choose_main)
            // The card header uses CategoryNames.localizedName, while the chips below print
            // cat.name directly. The placeholder text appears whenever no valid main category is
            // resolved.
            val selectedMainName = selectedMainCat?.let { CategoryNames.localizedName(it) } ?: mainPlaceholder
            OutlinedCard(
                onClick = { mainExpanded = !mainExpanded },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, if (mainCategoryId.isEmpty()) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.primary),
                colors = CardDefaults.outlinedCardColors(
                    containerColor = if (mainCategoryId.isEmpty()) Color(0xFFF8F9FA) else MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
                )
            ) {
                Row(
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = selectedMainName,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(Icons.Default.ExpandMore, null)
                }
            }
            
            AnimatedVisibility(visible = mainExpanded, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Column {
                    // Tapping a chip, even the one already selected, clears the subcategory and
                    // every spec value. Price and condition are kept because they apply to every
                    // category. The list then collapses.
                    mainCategories.forEach { cat ->
                        ConditionChip(
                            label = cat.name,
                            selected = mainCategoryId == cat.id,
                            onClick = {
                                mainCategoryId = cat.id
                                // Another main category has other spec fields, so the old spec values go too.
                                filters = filters.copy(subcategoryId = "", minYear = "", maxYear = "", maxMileage = "",
                                    minRooms = "", maxArea = "", dynamicSpecs = emptyMap())
                                mainExpanded = false
                            }
                        )
                    }
                }
            }

            // #2 Sub Category Section
            AnimatedVisibility(
                visible = mainCategoryId.isNotEmpty() && subCategories.isNotEmpty(),
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // Tapping a subcategory always sets it. Tapping the selected one again does not
                // clear it; only a new main choice or Reset does.
                Column {
                    subCategories.forEach { cat ->
                        ConditionChip(
                            label = cat.name,
                            selected = filters.subcategoryId == cat.id,
                            onClick = { filters = filters.copy(subcategoryId = cat.id) }
                        )
                    }
                }
            }

            // #3 Technical Details
            if (mainCategoryId.isNotEmpty()) {
                // Spec fields depend on the selected main category and subcategory
                val effectiveMain = selectedMainCat?.id ?: ""
                // The spec fields are looked up again on every recomposition. Changing the
                // subcategory can therefore swap the field set, but values already typed for
                // fields that disappear stay in filters.
                val effectiveSub = filters.subcategoryId
                
                // If mainCategoryId is set but is not a top-level id, effectiveMain is "" and the
                // lookup runs with an empty main id.
                val specFields = SpecCatalog.fieldsFor(effectiveMain, effectiveSub)
                
                if (specFields.isNotEmpty()) {
                    Spacer(Modifier.height(24.dp))
                    SectionTitle(stringResource(R.string.filter_spec_section))
                    
                    // The keys "year", "area_m2", "rooms" and "mileage_km" get dedicated
                    // FilterValues fields and labels, and "year" shows as a from/to pair. Every
                    // other key is a generic field whose value lives in dynamicSpecs.
                    specFields.forEach { field ->
                        when (field.key) {
                            "year" -> {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    FilterTextField(value = filters.minYear, onValueChange = { filters = filters.copy(minYear = it) }, label = stringResource(R.string.filter_year_from), modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number, icon = Icons.Default.CalendarToday)
                                    FilterTextField(value = filters.maxYear, onValueChange = { filters = filters.copy(maxYear = it) }, label = stringResource(R.string.filter_year_to), modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
                                }
                            }
                            "area_m2" -> FilterTextField(value = filters.maxArea, onValueChange = { filters = filters.copy(maxArea = it) }, label = stringResource(R.string.filter_max_area), keyboardType = KeyboardType.Number, icon = Icons.Default.SquareFoot)
                            "rooms" -> FilterTextField(value = filters.minRooms, onValueChange = { filters = filters.copy(minRooms = it) }, label = stringResource(R.string.filter_min_rooms), keyboardType = KeyboardType.Number, icon = Icons.Default.MeetingRoom)
                            "mileage_km" -> FilterTextField(value = filters.maxMileage, onValueChange = { filters = filters.copy(maxMileage = it) }, label = stringResource(R.string.filter_max_mileage), keyboardType = KeyboardType.Number, icon = Icons.Default.Speed)
                            else -> {
                                // A key not yet present in dynamicSpecs shows as an empty field.
                                val value = filters.dynamicSpecs[field.key] ?: ""
                                // Adding a pair to the map replaces any earlier value for the same
                                // key. For example, typing "red" into key "color" stores "color"
                                // to "red". Clearing the field stores "" instead of removing the
                                // key.
                                GenericSpecFilterRow(field = field, value = value, onChange = { v ->
                                    filters = filters.copy(dynamicSpecs = filters.dynamicSpecs + (field.key to v))
                                })
                            }
                        }
                    }
                }
            }

            // #4 Price Range
            Spacer(Modifier.height(24.dp))
            // The divider separates the category-dependent sections above from the price and
            // condition sections, which show for any category.
            HorizontalDivider(color = Color(0xFFEEEEEE))
            Spacer(Modifier.height(24.dp))
            SectionTitle(stringResource(R.string.filter_price))
            
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Prices are kept as raw strings exactly as typed. KeyboardType.Number only
                // chooses the soft keyboard, so no parsing or range check happens here.
                FilterTextField(value = filters.minPrice, onValueChange = { filters = filters.copy(minPrice = it) }, label = stringResource(R.string.filter_min_price_label), modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number, icon = Icons.Default.Payments)
                FilterTextField(value = filters.maxPrice, onValueChange = { filters = filters.copy(maxPrice = it) }, label = stringResource(R.string.filter_max_price_label), modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
            }

            // #5 Condition
            Spacer(Modifier.height(24.dp))
            SectionTitle(stringResource(R.string.filter_condition))
            // FlowRow wraps the condition chips onto extra lines when they do not fit the sheet
            // width.
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // null stands for any condition, as FilterValues and SearchViewModel read it. Its
                // chip is selected exactly when filters.condition is null.
                listOf(
                    null to stringResource(R.string.filter_cond_all),
                    "new" to stringResource(R.string.condition_new),
                    "used" to stringResource(R.string.condition_used),
                    "renovated" to stringResource(R.string.cond_renovated),
                    "needs_work" to stringResource(R.string.cond_needs_work),
                    "currently_leased" to stringResource(R.string.cond_leased)
                ).forEach { (value, label) ->
                    ConditionChip(label = label, selected = filters.condition == value, onClick = { filters = filters.copy(condition = value) })
                }
            }

            Spacer(Modifier.height(40.dp))
            
            // The category handed back is the subcategory when one is set, and otherwise the main
            // category. Main "m" with no sub gives "m", and after Reset both are empty, so "" is
            // passed. onApply runs before onDismiss, so the caller has the new values before the
            // sheet closes.
            Button(
                onClick = {
                    val finalCategory = if (filters.subcategoryId.isEmpty()) mainCategoryId else filters.subcategoryId
                    onApply(finalCategory, filters)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
            ) {
                // The label uses an explicit 18.sp size on top of the button's default text style.
                Text(text = stringResource(R.string.filter_apply), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            // The bottom spacer keeps the Apply button clear of the sheet's lower edge when
            // scrolled to the end.
            Spacer(Modifier.height(48.dp))
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    // The title spans the full width and is aligned to the end, so it sits at the right edge in a
    // left-to-right layout.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF424242),
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        textAlign = TextAlign.End
    )
}

@Composable
private fun FilterTextField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, keyboardType: KeyboardType = KeyboardType.Text, icon: ImageVector? = null) {
    // The caller's modifier is applied first, so in the year and price rows weight(1f) splits the
    // row between two fields before fillMaxWidth fills each share.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label, style = MaterialTheme.typography.bodyMedium) },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = Color(0xFFE0E0E0),
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            unfocusedLabelColor = Color(0xFF9E9E9E)
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        trailingIcon = icon?.let { { Icon(it, null, modifier = Modifier.size(20.dp), tint = Color(0xFF9E9E9E)) } }
    )
}

@Composable
internal fun ConditionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background so the fill follows the rounded corners. clickable comes before
    // padding so the whole padded chip, not just the text, takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary else Color(0xFFF5F5F5))
            .border(1.dp, if (selected) MaterialTheme.colorScheme.primary else Color(0xFFEEEEEE), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // White bold text is shown on the primary fill when selected, and grey medium-weight text
        // when not.
        Text(label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) Color.White else Color(0xFF616161),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

@Composable
private fun GenericSpecFilterRow(field: SpecField, value: String, onChange: (String) -> Unit) {
    // Only NUMBER fields use the field's own keyboardType and the Tune icon. Every other type gets
    // a text keyboard and the Label icon, whatever keyboardType the field carries.
    FilterTextField(
        value = value,
        onValueChange = onChange,
        label = stringResource(field.labelResId),
        keyboardType = if (field.type == SpecType.NUMBER) field.keyboardType else KeyboardType.Text,
        icon = if (field.type == SpecType.NUMBER) Icons.Default.Tune else Icons.AutoMirrored.Filled.Label
    )
}
