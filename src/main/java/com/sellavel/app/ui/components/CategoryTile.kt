/*
 * Renders categories as three Compose elements: a square pressable tile, a compact subcategory row
 * and a full-width menu row card. It also resolves the Material icon for each category. The tile
 * and the compact row get their color from CategoryTints, using the category id, parent id and the
 * system dark-theme flag, and their label from CategoryNames.localizedName. The menu card instead
 * takes a ready-made name, icon and tint from its caller. Icons go through iconFor(Category),
 * which prefers the icon key that CategoryCatalog lists for the same id, then hands the chosen key
 * to iconFor(String), a fixed key-to-icon table with a generic fallback. Only the tile tracks
 * press state; the compact row handles no clicks itself, and the card is clickable only when given
 * a callback.
 */
package com.sellavel.app.ui.components

import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Bathroom
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category as CategoryIcon
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Crib
import androidx.compose.material.icons.filled.CrueltyFree
import androidx.compose.material.icons.filled.Desk
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Elderly
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Garage
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HomeRepairService
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Man
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Museum
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Stroller
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TabletMac
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Toys
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.VideogameAsset
import androidx.compose.material.icons.filled.Villa
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material.icons.filled.Woman
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sellavel.app.data.model.CategoryNames
import com.sellavel.app.ui.theme.emeraldSurface

/**
 * Square, center-aligned category tile.
 */
@Composable
fun CategoryTile(
    category: Category,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read on each composition, so switching the system theme recomposes the tile and re-picks the
    // tint, the circle alpha and the outline color below.
    val isDark = isSystemInDarkTheme()
    // One tint feeds both the icon glyph and, at reduced alpha, the circle behind it, so both
    // share the category's hue. Id, parent id and the theme flag are all that tintFor receives;
    // the tile adds only the alphas below.
    val tint = CategoryTints.tintFor(category.id, parentId = category.parentId, darkMode = isDark)
    // Circle fill alpha is 0.22 on dark and 0.15 on light. For example, a fully opaque tint
    // becomes a 15% wash behind the icon on a light surface.
    val circleBgAlpha = if (isDark) 0.22f else 0.15f
    // softer outline so tiles read as elevated cards on white.
    val borderColor =
        if (isDark) MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
        else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    // press feedback: the tile springs down slightly and the icon
    // background flashes emerald instead of the category color.
    val interactionSource = remember { MutableInteractionSource() }
    // Fed by the same interactionSource that is passed to clickable below; with a different
    // instance isPressed would never turn true. remember keeps that source across recompositions,
    // so the press state survives recomposition during a gesture.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The target flips between 1 and 0.97, a 3% shrink: a 100 dp tile draws at 97 dp while held.
    // The medium-bouncy spring is underdamped, so the tile overshoots slightly on release.
    val tileScale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "category-tile-press"
    )
    // Animates between emeraldSurface while pressed and the tint at circleBgAlpha otherwise. It
    // uses the same spring as the scale, so the two effects move together; the glyph keeps the
    // plain tint throughout.
    val iconBgFlash by animateColorAsState(
        targetValue = if (isPressed) emeraldSurface else tint.copy(alpha = circleBgAlpha),
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "category-tile-icon-flash"
    )

    // aspectRatio(1f) makes the height equal the width. graphicsLayer scales only the drawing, so
    // neighbouring tiles do not shift during a press. indication = null removes the ripple, which
    // leaves the scale and the flash as the only press feedback. The click reports category.id,
    // not the whole Category.
    Surface(
        modifier = modifier
            .aspectRatio(1f)
            .graphicsLayer(scaleX = tileScale, scaleY = tileScale)
            .clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null) { onClick(category.id) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // inset keeps the icon clear of the rounded border corners;
        // 8 dp gives breathing room on every corner so the centered
        // layout looks balanced.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 48 dp circle around a 26 dp glyph leaves 11 dp clear on each side. Its fill is
            // the animated iconBgFlash rather than a fixed color.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(iconBgFlash),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription repeats the localized name that the Text below also shows.
                Icon(
                    imageVector = iconFor(category),
                    contentDescription = CategoryNames.localizedName(category),
                    tint = tint,
                    modifier = Modifier.size(26.dp)
                )
            }
            // No overflow is set, so a name longer than two lines is cut with Text's default
            // clipping rather than an ellipsis.
            Text(
                text = CategoryNames.localizedName(category),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
                // two lines so longer Arabic category names fit inside the tile.
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

/**
 * Compact horizontal row used as a subcategory entry.
 */
@Composable
fun CompactCategoryRow(
    category: Category,
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // Reads the theme the same way as CategoryTile, but this row uses no press animation and lower
    // alphas.
    val isDark = isSystemInDarkTheme()
    val tint = CategoryTints.tintFor(category.id, parentId = category.parentId, darkMode = isDark)
    // 0.18 on dark and 0.12 on light, each a little below the tile's 0.22 and 0.15.
    val circleBgAlpha = if (isDark) 0.18f else 0.12f

    // The row has no click handling of its own, so any interaction has to come through the
    // caller's modifier. isSelected only switches the name between Bold and Medium.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = CategoryNames.localizedName(category),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            // weight(1f) lets the name take all free width of the row.
            // End-align keeps the layout RTL-friendly next to the 36dp
            // icon box on the trailing edge.
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        )
        // The 36 dp circle around a 20 dp glyph leaves 8 dp clear on each side. Unlike the tile,
        // the fill is static because this row tracks no press state.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = circleBgAlpha)),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so the name Text is the row's only label for
            // accessibility services.
            Icon(
                imageVector = iconFor(category),
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * Full-width menu row with an end-aligned name and a tinted icon badge.
 * The row is clickable only when [onClick] is given.
 */
@Composable
fun CategoryMenuRowCard(
    name: String,
    icon: ImageVector,
    tint: Color,
    isSelected: Boolean,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val dark = isSystemInDarkTheme()
    // The nested if checks isSelected first: a selected row uses 0.14 in both themes, and an
    // unselected row falls back to 0.10 on dark or 0.08 on light.
    val backgroundAlpha = if (isSelected) 0.14f else if (dark) 0.10f else 0.08f
    // A selected border takes the full tint; otherwise one of two fixed ARGB literals is picked by
    // theme, not a color from the MaterialTheme scheme.
    val borderColor = if (isSelected) tint else Color(if (dark) 0xFF3C3C3C else 0xFFE0E0E0)
    // Outer corners are 14 dp and the icon badge corners 10 dp, so the badge is a rounded square
    // rather than the circle used by the other two composables.
    val shape = RoundedCornerShape(14.dp)
    val iconShape = RoundedCornerShape(10.dp)

    // Selected rows use the tint at 0.1 alpha. Unselected dark rows use surfaceVariant at half
    // alpha, and unselected light rows use a fixed literal that does not follow the color scheme.
    val containerColor =
        if (isSelected) tint.copy(alpha = 0.1f)
        else if (dark) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f) else Color(0xFFF8F9FA)

    // The 3 dp vertical padding comes before clip and background, so it is an outer gap between
    // stacked rows that stays unpainted and outside the clickable area. clickable is added last
    // and only when onClick is non-null, so rows without a callback get no ripple and no click
    // semantics.
    val rowModifier = modifier
        .fillMaxWidth()
        .padding(vertical = 3.dp)
        .clip(shape)
        .background(containerColor)
        .border(1.dp, borderColor, shape)
        .let { if (onClick != null) it.clickable { onClick() } else it }

    // The inner 14 dp and 10 dp padding is chained after clickable, so taps on the padded area
    // still reach the row.
    Row(
        modifier = rowModifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // weight(1f) gives the name all the width left after the 12 dp spacer and the 40 dp badge;
        // long names end in an ellipsis on one line. A selected name takes the tint color and
        // Bold, otherwise onSurface and SemiBold.
        Text(
            text = name,
            style = MaterialTheme.typography.titleMedium,
            color = if (isSelected) tint else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        // The 40 dp badge around a 22 dp icon leaves 9 dp clear on each side, filled with the tint
        // at backgroundAlpha.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(iconShape)
                .background(tint.copy(alpha = backgroundAlpha)),
            contentAlignment = Alignment.Center
        ) {
            // Decorative icon with no description; the name Text carries the label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/**
 * Icon for a category. The catalog's icon key wins over the one the
 * category carries, so outdated server keys still show the right icon.
 */
fun iconFor(category: Category): ImageVector {
    // Scans the catalog list by id and takes the first match. A null result means the id is not in
    // the catalog, and the category's own key is then used unchanged. The scan repeats on every
    // call, so each composition of a tile or row that shows an icon repeats it.
    val canonical = CategoryCatalog.allCategories.firstOrNull { it.id == category.id }?.iconKey
    // Only a catalog key that differs from the carried key triggers the override; equal keys go to
    // the same lookup at the end without logging. Example: if the category carries "speaker" and
    // the catalog lists "tv" for that id, the warning fires and the TV icon is returned.
    if (canonical != null && canonical != category.iconKey) {
        // Logged at warn level each time a mismatch is seen, which includes every recomposition of
        // a composable showing that category. The message includes the id, both keys and nameAr.
        Log.w(
            "SellaVel/CategoryIcon",
            "Stale server icon_key '${category.iconKey}' for id='${category.id}' nameAr='${category.nameAr}'. " +
                "Overriding with canonical '$canonical'."
        )
        // canonical is smart-cast to String here, so this calls the String overload and not this
        // function again.
        return iconFor(canonical)
    }
    // The key lookup is an exact, case-sensitive match against the when table below, and several
    // keys share one icon. Any key not listed yields the generic category icon, so an unknown key
    // never throws.
    return iconFor(category.iconKey)
}

/** Maps an icon key to a Material icon; unknown keys get the generic category icon. */
fun iconFor(key: String): ImageVector = when (key) {
    "esoterik" -> Icons.Filled.SelfImprovement
    "inventory" -> Icons.Filled.Inventory
    "camera_alt" -> Icons.Filled.PhotoCamera
    "headphones" -> Icons.Filled.Headphones
    "speaker" -> Icons.Filled.Headphones
    "construction" -> Icons.Filled.Construction
    "smartphone" -> Icons.Filled.PhoneIphone
    "restaurant" -> Icons.Filled.Restaurant
    "bathroom" -> Icons.Filled.Bathroom
    "elderly" -> Icons.Filled.Elderly
    "language" -> Icons.Filled.Translate
    "shopping_bag" -> Icons.Filled.ShoppingBag
    "directions_bike" -> Icons.AutoMirrored.Filled.DirectionsBike
    "directions_boat" -> Icons.Filled.DirectionsCar
    "directions_walk" -> Icons.AutoMirrored.Filled.DirectionsWalk
    "menu_book" -> Icons.AutoMirrored.Filled.MenuBook
    "tablet_mac" -> Icons.Filled.TabletMac
    "smart_toy" -> Icons.Filled.Toys
    "terrain" -> Icons.Filled.Terrain
    "forest" -> Icons.Filled.Terrain
    "garage" -> Icons.Filled.Garage
    "groups" -> Icons.Filled.Groups
    "laptop" -> Icons.Filled.LaptopMac
    "memory" -> Icons.Filled.Memory
    "museum" -> Icons.Filled.Museum
    "redeem" -> Icons.Filled.Redeem
    "school" -> Icons.Filled.School
    "palette" -> Icons.Filled.Palette
    "music_note" -> Icons.Filled.MusicNote
    "swap_horiz" -> Icons.Filled.SwapHoriz
    "phone_iphone" -> Icons.Filled.PhoneIphone
    "airport_shuttle" -> Icons.Filled.AirportShuttle
    "kitchen" -> Icons.Filled.Kitchen
    "schedule" -> Icons.Filled.Work
    "phone_android" -> Icons.Filled.PhoneIphone
    "support_agent" -> Icons.Filled.HomeRepairService
    "computer" -> Icons.Filled.Computer
    "business_center" -> Icons.Filled.BusinessCenter
    "container" -> Icons.Filled.Inventory
    "self_improvement" -> Icons.Filled.SelfImprovement
    "sports_esports" -> Icons.Filled.SportsEsports
    "cd" -> Icons.Filled.Album
    "tv" -> Icons.Filled.Tv
    "bed" -> Icons.Filled.Bed
    "man" -> Icons.Filled.Man
    "mic" -> Icons.Filled.MusicNote
    "spa" -> Icons.Filled.Face
    "handyman" -> Icons.Filled.Handyman
    "crib" -> Icons.Filled.Crib
    "desk" -> Icons.Filled.Desk
    "face" -> Icons.Filled.Face
    "home" -> Icons.Filled.Home
    "pets" -> Icons.Filled.Pets
    "toys" -> Icons.Filled.Toys
    "work" -> Icons.Filled.Work
    "yard" -> Icons.Filled.Home
    "local_parking" -> Icons.Filled.Garage
    "handshake" -> Icons.Filled.Handshake
    "album" -> Icons.Filled.Album
    "build" -> Icons.Filled.Handyman
    "chair" -> Icons.Filled.Chair
    "event" -> Icons.Filled.Event
    "house" -> Icons.Filled.Villa
    "moped" -> Icons.Filled.TwoWheeler
    "movie" -> Icons.Filled.Movie
    "piano" -> Icons.Filled.MusicNote
    "train" -> Icons.Filled.Train
    "villa" -> Icons.Filled.Villa
    "watch" -> Icons.Filled.Watch
    "woman" -> Icons.Filled.Woman
    "cruelty_free" -> Icons.Filled.CrueltyFree
    "videogame_asset" -> Icons.Filled.VideogameAsset
    "auto_stories" -> Icons.AutoMirrored.Filled.MenuBook
    "local_shipping" -> Icons.Filled.LocalShipping
    "tire_repair" -> Icons.Filled.Build
    "more_horiz" -> Icons.Filled.MoreHoriz
    "beach_access" -> Icons.Filled.BeachAccess
    "workspace_premium" -> Icons.Filled.WorkspacePremium
    "motorcycle" -> Icons.Filled.TwoWheeler
    "checkroom" -> Icons.Filled.Checkroom
    "card_giftcard" -> Icons.Filled.CardGiftcard
    "keyboard" -> Icons.Filled.Keyboard
    "sports_soccer" -> Icons.Filled.SportsSoccer
    "camping" -> Icons.Filled.Terrain
    "volunteer_activism" -> Icons.Filled.VolunteerActivism
    "lightbulb" -> Icons.Filled.Lightbulb
    "home_repair_service" -> Icons.Filled.HomeRepairService
    "two_wheeler" -> Icons.Filled.TwoWheeler
    "directions_car" -> Icons.Filled.DirectionsCar
    "directions_run" -> Icons.Filled.SportsSoccer
    "storefront" -> Icons.Filled.Storefront
    "translate" -> Icons.Filled.Translate
    "theaters" -> Icons.Filled.Event
    "rv_hookup" -> Icons.Filled.AirportShuttle
    "weekend" -> Icons.Filled.Weekend
    "photo_camera" -> Icons.Filled.PhotoCamera
    "child_care" -> Icons.Filled.ChildCare
    "child_friendly" -> Icons.Filled.ChildCare
    "landscape" -> Icons.Filled.Landscape
    "devices" -> Icons.Filled.Devices
    "diamond" -> Icons.Filled.Diamond
    "tablet_android" -> Icons.Filled.TabletMac
    "engineering" -> Icons.Filled.Engineering
    "stroller" -> Icons.Filled.Stroller
    "laptop_mac" -> Icons.Filled.LaptopMac
    "collections" -> Icons.Filled.Collections
    "theater_comedy" -> Icons.Filled.Event
    "apartment" -> Icons.Filled.Apartment
    "home_work" -> Icons.Filled.Apartment
    else -> Icons.Filled.CategoryIcon
}
