/*
 * Draws the top of the account screen from one observed user value: a round avatar with a small
 * status badge, the user's name, a "verified since" line, a star row with the numeric rating, and
 * an edit-profile button. Every text reads userState.value during composition, so Compose redraws
 * the header whenever that state changes. A null user gives fallback text instead of failing.
 * Colours come in as parameters, so the caller keeps the header in step with its theme.
 */
package com.sellavel.app.ui.screens.account

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sellavel.app.R
import com.sellavel.app.data.model.User

import java.time.LocalDate

/**
 * The edit button does nothing itself; it only forwards clicks to onEditProfileClick, so
 * navigation or editing stays with the caller.
 */
@Composable
internal fun ColumnScope.AccountHeader(
    userState: State<User?>,
    onEditProfileClick: () -> Unit,
    surfaceColor: Color,
    onSurfaceVariant: Color,
    primaryColor: Color,
    secondaryColor: Color
) {
    // The 24dp padding applies on all sides, and the children are centred horizontally under the
    // avatar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                // The avatar sits on a 100dp circle filled with the theme's surfaceVariant. It is
                // drawn first in the Box, so the badge drawn after it lies on top.
                Surface(
                    modifier = Modifier
                        .size(100.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // The whole State is passed down rather than its value, so the avatar reads
                    // the user itself.
                    AccountAvatar(
                        userState = userState,
                        onSurfaceVariant = onSurfaceVariant
                    )
                }
                // The 24dp badge is pinned to the Box's bottom-end corner, over the avatar's edge.
                // Its 3dp border uses surfaceColor, which sets it apart from the avatar as a
                // separate ring.
                Surface(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.BottomEnd)
                        .border(3.dp, surfaceColor, CircleShape),
                    shape = CircleShape,
                    color = Color(0xFF4CAF50)
                ) {
                    // The size of 24 matches the 24dp Surface around it.
                    AccountBadgeIcon(
                        size = 24,
                        tint = null
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = userState.value?.name ?: stringResource(R.string.account_loading),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.account_verified_since, userState.value?.memberSince?.ifBlank { null } ?: LocalDate.now().year.toString()),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exactly five stars are always drawn, whatever the rating. The contentDescription
                // is null, so screen readers skip them, and the number itself is in the text that
                // follows.
                repeat(5) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        tint = secondaryColor,
                        modifier = Modifier.size(20.dp)
                    )
                }
                // With no user loaded this shows rating "0.0" and a count of 0. A rating of 4.5 is
                // passed as the string "4.5".
                Text(
                    text = stringResource(R.string.account_rating, (userState.value?.rating ?: 0.0).toString(), userState.value?.ratingCount ?: 0),
                    style = MaterialTheme.typography.labelLarge,
                    color = onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = onEditProfileClick,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp)
            ) {
                AccountEditButtonLabel()
            }
        }
    )
}
