/*
 * Draws one seller profile card as a lazy list item. It reads the user, product list, seller stats
 * and loading flag from Compose State holders, so the card recomposes when any of them changes.
 * From top to bottom it shows the avatar, the name with a verified mark, optional stats, the city,
 * three summary numbers, a member-since line and a message button. The button passes the id of the
 * first product in the list to onMessage. statsState is declared mutable, but this code only reads
 * it.
 */
package com.sellavel.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sellavel.app.R
import com.sellavel.app.data.model.Product
import com.sellavel.app.data.model.User
import com.sellavel.app.data.remote.SellerStatsRepository
import com.sellavel.app.ui.components.SellerStatsCard
import com.sellavel.app.ui.components.VerifiedBadge
import java.time.LocalDate

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block.
 * State holders are passed rather than plain values, so each `.value` read below subscribes this
 * composable to that state.
 */
@Composable
internal fun LazyItemScope.ProfileCard(
    surfaceColor: Color,
    primaryColor: Color,
    onSurfaceVariant: Color,
    productsState: State<List<Product>>,
    onMessage: (String) -> Unit,
    userState: State<User?>,
    secondaryColor: Color,
    statsState: MutableState<SellerStatsRepository.Stats?>,
    isLoadingState: State<Boolean>,
) {
    // Modifier order matters. The outer 16dp padding spaces the card from its neighbours. Clipping
    // before the background keeps the fill inside the rounded corners. The border traces the same
    // 24dp shape, and the final 24dp padding insets the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(surfaceColor)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(24.dp),
            )
            .padding(24.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The clip to CircleShape makes a cropped avatar image stay circular, not square.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                val user = userState.value
                // This is true only when user and avatarUrl are both non-null and the URL is not
                // blank. That is why `user!!` cannot throw in this branch. A null user or a blank
                // URL falls through to the person icon.
                if (!user?.avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = user!!.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null,
                        tint = primaryColor,
                        modifier = Modifier.size(50.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While userState holds null, a localized loading placeholder stands in for the
                // name.
                Text(
                    userState.value?.name ?: stringResource(R.string.profile_loading_name),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The 6dp spacer is added only with the icon, so an unverified name has no
                // trailing gap.
                if (userState.value?.isVerified == true) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Default.Verified,
                        contentDescription = null,
                        tint = secondaryColor,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            // ── Verified badge ──
            if (userState.value?.isVerified == true) {
                // A verified user gets both the inline icon beside the name and this separate
                // badge below it.
                Spacer(Modifier.height(8.dp))
                VerifiedBadge()
            }
            // ── Seller stats row ──────────────────────
            // Shown only when there's something to report.
            val stats = statsState.value
            // Both a null stats value and all-zero counts hide the card. For example, 0 followers
            // and 3 listings still shows it, but 0 and 0 does not.
            if (stats != null && (stats.followersCount > 0 || stats.listingsCount > 0)) {
                Spacer(Modifier.height(8.dp))
                SellerStatsCard(
                    listingsCount = stats.listingsCount,
                    followersCount = stats.followersCount,
                    listingsLabel = stringResource(R.string.profile_listings_chip_label),
                    followersLabel = stringResource(R.string.profile_followers_chip_label),
                    modifier = Modifier.fillMaxWidth(),
                    accent = primaryColor,
                )
                Spacer(Modifier.height(8.dp))
            }
            // This spacer is always present. The city block below adds its own 16dp only when a
            // city is shown.
            Spacer(Modifier.height(12.dp))
            val city = userState.value?.city
            // A null or blank city removes both the location row and its trailing spacer.
            if (!city.isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = primaryColor,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        city,
                        style = MaterialTheme.typography.bodyLarge,
                        color = onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            // A 1dp box filled with a half-transparent outline colour serves as the divider line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                val ratingCount = userState.value?.ratingCount ?: 0
                // With no ratings, a dash is shown whatever the rating value is. With ratings, the
                // Double is printed as is: count 5 and rating 4.5 shows "4.5", and a null rating
                // with a positive count shows "0.0".
                val ratingDisplay = if (ratingCount == 0) "—" else (userState.value?.rating ?: 0.0).toString()
                StatColumn(ratingDisplay, stringResource(R.string.profile_stat_rating))
                StatColumn(ratingCount.toString(), stringResource(R.string.profile_stat_reviews))
                // The ads count is the size of the product list passed in, not a figure from the
                // stats object.
                StatColumn(productsState.value.size.toString(), stringResource(R.string.profile_stat_ads))
            }
            Spacer(Modifier.height(24.dp))
            // A null or blank memberSince falls back to the current year from the device clock.
            val memberSince = userState.value?.memberSince
                ?.takeIf { it.isNotBlank() }
                ?: LocalDate.now().year.toString()
            Text(
                stringResource(R.string.profile_member_since, memberSince),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            // This controls only whether the button is enabled, and it is computed at composition
            // time.
            val canMessage = productsState.value.isNotEmpty()
            // The click handler reads productsState again at click time and returns early if the
            // list is empty. It never calls onMessage with a missing id, even if the list emptied
            // after the last composition.
            Button(
                onClick = {
                    val first = productsState.value.firstOrNull() ?: return@Button
                    onMessage(first.id)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = canMessage && !isLoadingState.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryColor,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    disabledContentColor = onSurfaceVariant,
                ),
            ) {
                // The label stays the same when the button is disabled. Only the colours change,
                // to surfaceVariant and onSurfaceVariant.
                Text(stringResource(R.string.profile_send_message))
            }
        }
    }
}
