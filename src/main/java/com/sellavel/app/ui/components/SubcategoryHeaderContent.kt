/*
 * Draws the header of the subcategory picker: a row with an up or down arrow showing whether the
 * list is open, then the chosen subcategory name. The selection state is read only from
 * filterValues.subcategoryId. An empty id means no subcategory is chosen, which greys the arrow
 * and keeps the name at normal weight. The composable holds no state and handles no clicks, so the
 * caller owns the expansion flag and supplies the name already resolved.
 */
package com.sellavel.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * رأس بطاقة الأقسام الفرعية: سهم الطي/الفتح ثم اسم القسم الفرعي المختار.
 */
@Composable
internal fun SubcategoryHeaderContent(
    selectedSubName: String,
    subExpanded: Boolean,
    filterValues: FilterValues
) {
    // SpaceBetween pushes the arrow to the start edge and the name to the far end; in a
    // right-to-left layout the arrow sits on the right.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so accessibility services skip the arrow and announce only
        // the name text.
        Icon(
            imageVector = if (subExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = if (filterValues.subcategoryId.isEmpty()) Color.Gray else MaterialTheme.colorScheme.primary
        )
        // Limiting the name to one line with an ellipsis keeps a long subcategory name from
        // growing the header's height.
        Text(
            text = selectedSubName,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (filterValues.subcategoryId.isNotEmpty()) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
