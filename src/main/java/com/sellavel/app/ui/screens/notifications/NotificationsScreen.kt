package com.sellavel.app.ui.screens.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.SellaVelTopBar

/**
 * The app keeps no store of notifications: the user's saved searches are what produce them, so they
 * are listed here, each with its push switch and a delete button.
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val repo = container.searchAlertsRepository
    val userId = container.authRepository.currentUserId
    val alerts by repo.alerts.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(userId) {
        if (userId != null) repo.listForUser(userId) else repo.clearLocal()
    }

    Column(Modifier.fillMaxSize()) {
        SellaVelTopBar(title = stringResource(R.string.notifications_title), onBack = onBack)
        if (alerts.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.notifications_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(alerts, key = { it.id }) { alert ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Outlined.NotificationsActive, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text(alert.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Switch(checked = alert.notifyPush, onCheckedChange = { on -> scope.launch { repo.setPushEnabled(alert.id, on) } })
                    IconButton(onClick = { scope.launch { repo.delete(alert.id) } }) {
                        Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.detail_action_delete_cd))
                    }
                }
            }
        }
    }
}
