/*
 * Shows a subcategory picker as a collapsible card, where a header card names the current choice
 * and toggles an animated list below it. The header and the list both read the same mutable filter
 * state, so a choice made in the list updates the header text and the card colors on the next
 * recomposition. The list gets a callback that can change the local expanded flag, and a setter
 * whose value replaces the whole filter state.
 */
package com.sellavel.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryNames

private class FilterSubCategoryContent(
    private val subCategories: List<Category>,
    private val filters: MutableState<FilterValues>,
    private val selectedMainCat: Category?,
    private val isDarkSheet: Boolean
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column {
            Spacer(Modifier.height(24.dp))
            SectionTitle(stringResource(R.string.filter_sub_category))
            // The expanded flag is remembered in this composition only, so it starts collapsed
            // each time this content enters composition.
            var subExpanded by remember { mutableStateOf(false) }
            val subPlaceholder = stringResource(R.string.filter_choose_sub)
            // If no subcategory matches the stored id, including when the id is empty, the header
            // shows the placeholder text instead.
            val selectedSubCat = subCategories.find { it.id == filters.value.subcategoryId }
            val selectedSubName = selectedSubCat?.let { CategoryNames.localizedName(it) } ?: subPlaceholder

            // The background and border depend only on whether the stored subcategory id is empty,
            // not on whether it matched an entry in the list.
            OutlinedCard(
                onClick = { subExpanded = !subExpanded },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.outlinedCardColors(
                    containerColor = if (filters.value.subcategoryId.isEmpty()) Color(0xFFF8F9FA) else MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
                ),
                border = BorderStroke(1.dp, if (filters.value.subcategoryId.isEmpty()) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.primary)
            ) {
                FilterSubCategoryCardContent(selectedSubName, subExpanded, filters)
            }

            AnimatedVisibility(visible = subExpanded, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // The lambda gives the list write access to the local expanded flag.
                FilterSubCategoryList(selectedMainCat, isDarkSheet, subCategories, filters, { subExpanded = it })
            }
        }
    }
}

/**
 * Passes only the current value of the filters, so the header can read them but cannot change
 * them.
 */
@Composable
private fun FilterSubCategoryCardContent(selectedSubName: String, subExpanded: Boolean, filters: MutableState<FilterValues>) =
    SubcategoryHeaderContent(selectedSubName, subExpanded, filters.value)

/**
 * Unwraps the state for the list and gives it a setter that replaces the whole filter value.
 */
@Composable
private fun FilterSubCategoryList(selectedMainCat: Category?, isDarkSheet: Boolean, subCategories: List<Category>, filters: MutableState<FilterValues>, onSubExpandedChange: (Boolean) -> Unit) =
    SubcategoryListContent(selectedMainCat, filters.value, onSubExpandedChange, { filters.value = it }, subCategories, isDarkSheet)
