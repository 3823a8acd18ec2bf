/*
 * Renders the open subcategory list: an "all in main category" card first, then one card per entry
 * of subCategories in list order. Every card's click runs the same two steps. It passes a
 * FilterValues copy to onFiltersChange, then closes the list with onSubExpandedChange(false). The
 * caller must feed the updated values back for the highlight to move. An empty subcategoryId
 * stands for the "all" choice.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryNames

/**
 * قائمة الأقسام الفرعية: خيار "الكل في القسم الرئيسي" ثم بطاقة لكل قسم فرعي؛
 * اختيار أي منها يضبط الفلتر ويطوي القائمة.
 */
@Composable
internal fun SubcategoryListContent(
    selectedMainCategory: Category?,
    filterValues: FilterValues,
    onSubExpandedChange: (Boolean) -> Unit, onFiltersChange: (FilterValues) -> Unit, subCategories: List<Category>, isDarkSheetTheme: Boolean
) {
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
    ) {
        // The label puts the main category's localized name into the string resource. With no main
        // category, the label gets an empty string and the card shows the generic Category icon.
        CategoryMenuRowCard(
            name = stringResource(
                R.string.filter_all_in_main,
                selectedMainCategory?.let { CategoryNames.localizedName(it) } ?: ""
            ),
            icon = selectedMainCategory?.let { iconFor(it) } ?: Icons.Default.Category,
            tint = if (filterValues.subcategoryId.isEmpty() && selectedMainCategory != null) {
                // Inside this branch selectedMainCategory has been checked as non-null, so the
                // smart cast allows direct access to id and parentId.
                CategoryTints.tintFor(selectedMainCategory.id, selectedMainCategory.parentId, isDarkSheetTheme)
            } else {
                // The outline colour is used when a subcategory is selected, or when there is no
                // main category to take a tint from.
                MaterialTheme.colorScheme.outline
            },
            isSelected = filterValues.subcategoryId.isEmpty(),
            onClick = {
                onFiltersChange(filterValues.copy(subcategoryId = ""))
                onSubExpandedChange(false)
            }
        )
        // A card is highlighted when its id equals the filter's subcategoryId. If the id is
        // non-empty and no card matches, nothing in the list is marked selected. Clicking the card
        // that is already selected still sends the same values and closes the list.
        subCategories.forEach { sub ->
            CategoryMenuRowCard(
                name = CategoryNames.localizedName(sub),
                icon = iconFor(sub),
                tint = CategoryTints.tintFor(sub.id, sub.parentId, isDarkSheetTheme),
                isSelected = filterValues.subcategoryId == sub.id,
                onClick = {
                    onFiltersChange(filterValues.copy(subcategoryId = sub.id))
                    onSubExpandedChange(false)
                }
            )
        }
    }
}
