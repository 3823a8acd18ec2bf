package com.sellavel.app.ui.screens.postad

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sellavel.app.R
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryNames
import com.sellavel.app.data.model.ItemCondition
import com.sellavel.app.data.model.SpecCatalog
import com.sellavel.app.ui.components.CategoryMenuRowCard
import com.sellavel.app.ui.components.CategoryTints
import com.sellavel.app.ui.components.CompactCategoryRow
import com.sellavel.app.ui.components.iconFor
import com.sellavel.app.ui.theme.LocaleManager
import com.sellavel.app.ui.viewmodel.PostAdViewModel
import com.sellavel.app.util.CurrencyList

/**
 * Title, description, price and currency, negotiable, condition, main and sub category with the
 * category's spec fields, and the seller type. [showSpecErrors] marks the required spec fields left
 * blank once the view model has refused the step.
 */
@Composable
internal fun DetailsStep(vm: PostAdViewModel, showSpecErrors: Boolean, photosNote: Boolean) {
    val title by vm.title.collectAsState()
    val description by vm.description.collectAsState()
    val price by vm.price.collectAsState()
    val negotiable by vm.negotiable.collectAsState()
    val condition by vm.condition.collectAsState()

    if (photosNote) InfoCard(stringResource(R.string.edit_listing_photos_ignore_hint_title), stringResource(R.string.edit_listing_photos_ignore_hint_body))
    Heading(stringResource(R.string.post_ad_details_heading), stringResource(R.string.post_ad_details_sub))
    OutlinedTextField(
        value = title,
        onValueChange = { vm.title.value = it },
        label = { Text(stringResource(R.string.ad_title)) },
        placeholder = { Text(stringResource(R.string.ad_title_placeholder)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = description,
        onValueChange = { vm.description.value = it },
        placeholder = { Text(stringResource(R.string.ad_description_placeholder)) },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = price,
            onValueChange = { vm.price.value = it },
            label = { Text(stringResource(R.string.ad_price_placeholder)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        CurrencyPicker(vm)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.ad_negotiable), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.ad_negotiable_sub), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = negotiable, onCheckedChange = { vm.negotiable.value = it })
    }
    Text(stringResource(R.string.filter_condition), style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ItemCondition.entries.forEach { c ->
            FilterChip(selected = condition == c.key, onClick = { vm.condition.value = c.key }, label = { Text(stringResource(c.labelResId)) })
        }
    }
    CategoryPickers(vm)
    SpecFields(vm, showSpecErrors)
    SellerType(vm)
}

@Composable
private fun CurrencyPicker(vm: PostAdViewModel) {
    val code by vm.currencyCode.collectAsState()
    val lang by LocaleManager.current
    var open by rememberSaveable { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text(CurrencyList.byCode(code)?.let { "${it.code} ${it.symbol}" } ?: code)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(stringResource(R.string.currency_picker_label), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 12.dp))
            CurrencyList.all.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text("${option.flagEmoji} ${option.displayName(lang)} (${option.symbol})")
                            Text(
                                stringResource(R.string.currency_countries_label, option.displayCountries(lang)),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    onClick = { vm.currencyCode.value = option.code; open = false },
                )
            }
        }
    }
}

/** Main category, then its sub-categories: the choice shows as a compact row, the options as menu row cards. */
@Composable
private fun CategoryPickers(vm: PostAdViewModel) {
    val mains by vm.mainCategories.collectAsState()
    val subs by vm.subCategories.collectAsState()
    val all by vm.categories.collectAsState()
    val mainId by vm.mainCategoryId.collectAsState()
    val subId by vm.categoryId.collectAsState()
    var openMain by rememberSaveable { mutableStateOf(false) }
    var openSub by rememberSaveable { mutableStateOf(false) }

    Text(stringResource(R.string.ad_category_label), style = MaterialTheme.typography.titleSmall)
    ChoiceCard(all.firstOrNull { it.id == mainId }, onClick = { openMain = !openMain })
    if (openMain) mains.forEach { c ->
        CategoryOption(c, selected = c.id == mainId) {
            vm.selectMainCategory(c.id)
            openMain = false
            openSub = true
        }
    }
    Text(stringResource(R.string.ad_subcategory_label), style = MaterialTheme.typography.titleSmall)
    if (mainId.isEmpty()) {
        Text(stringResource(R.string.ad_subcategory_helper_first_pick_main), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Editing a listing whose category has no parent holds the same id in both.
    ChoiceCard(all.firstOrNull { it.id == subId && it.parentId != null }, onClick = { openSub = !openSub })
    if (openSub) subs.forEach { c ->
        CategoryOption(c, selected = c.id == subId) {
            vm.categoryId.value = c.id
            openSub = false
        }
    }
}

@Composable
private fun ChoiceCard(chosen: Category?, onClick: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        if (chosen != null) CompactCategoryRow(chosen, isSelected = true, modifier = Modifier.fillMaxWidth().padding(12.dp))
        else Text(stringResource(R.string.ad_category), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
    }
}

@Composable
private fun CategoryOption(c: Category, selected: Boolean, onClick: () -> Unit) {
    CategoryMenuRowCard(
        name = CategoryNames.localizedName(c),
        icon = iconFor(c),
        tint = CategoryTints.tintFor(c.id, c.parentId, isSystemInDarkTheme()),
        isSelected = selected,
        onClick = onClick,
    )
}

/** The chosen category's spec fields from SpecCatalog; nothing for a category without any. */
@Composable
private fun SpecFields(vm: PostAdViewModel, showErrors: Boolean) {
    val mainId by vm.mainCategoryId.collectAsState()
    val subId by vm.categoryId.collectAsState()
    val specs by vm.specs.collectAsState()
    val fields = SpecCatalog.fieldsFor(mainId, subId)
    if (fields.isEmpty()) return
    Heading(stringResource(R.string.spec_section_title), stringResource(R.string.spec_section_sub))
    fields.forEach { field ->
        val value = specs[field.key].orEmpty()
        val missing = showErrors && field.required && value.isBlank()
        val suffix = stringResource(if (field.required) R.string.spec_required_suffix else R.string.spec_optional_suffix)
        OutlinedTextField(
            value = value,
            onValueChange = { vm.setSpec(field.key, it) },
            label = { Text("${stringResource(field.labelResId)} $suffix") },
            placeholder = field.hintResId?.let { { Text(stringResource(it)) } },
            isError = missing,
            supportingText = if (missing) ({ Text(stringResource(R.string.spec_required_error)) }) else null,
            keyboardOptions = KeyboardOptions(keyboardType = field.keyboardType),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SellerType(vm: PostAdViewModel) {
    val commercial by vm.isCommercial.collectAsState()
    Text(stringResource(R.string.seller_type_heading), style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.seller_type_commercial_label), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.seller_type_commercial_sub), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = commercial, onCheckedChange = { vm.setCommercial(it) })
    }
    if (commercial) InfoCard(stringResource(R.string.seller_type_widerruf_title), stringResource(R.string.seller_type_widerruf_body))
}

@Composable
internal fun InfoCard(title: String, body: String) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(Icons.Filled.Info, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(body, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
