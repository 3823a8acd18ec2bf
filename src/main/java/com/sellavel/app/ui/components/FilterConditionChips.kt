/*
 * Renders four chips in a flow row that pick the condition value in a shared mutable filter state.
 * A chip is shown as selected when the stored condition equals its key. Tapping a chip writes that
 * key back through copy, so the other fields stay the same and the other chips deselect on the
 * next recomposition.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.sellavel.app.R

private class FilterConditionChips(
    private val filters: MutableState<FilterValues>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // The all chip is selected only while condition is null, and tapping it clears the
        // condition instead of storing a key.
        ConditionChip(stringResource(R.string.filter_cond_all), filters.value.condition == null, {
            filters.value = filters.value.copy(condition = null)
        })
        ConditionChip(stringResource(R.string.condition_new), filters.value.condition == "new", {
            filters.value = filters.value.copy(condition = "new")
        })
        ConditionChip(stringResource(R.string.condition_like_new), filters.value.condition == "like_new", {
            filters.value = filters.value.copy(condition = "like_new")
        })
        ConditionChip(stringResource(R.string.condition_used), filters.value.condition == "used", {
            filters.value = filters.value.copy(condition = "used")
        })
    }
}
