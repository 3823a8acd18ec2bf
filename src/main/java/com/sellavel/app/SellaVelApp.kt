package com.sellavel.app

import android.content.Context
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sellavel.app.data.remote.SupabaseProvider
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.navigation.SellaVelDestination
import com.sellavel.app.ui.navigation.SellaVelNavGraph
import io.github.jan.supabase.auth.parseSessionFromFragment
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The bottom bar's tabs with their labels; the bar shows on these routes only. */
private val tabs = listOf(
    SellaVelDestination.Home to R.string.nav_home,
    SellaVelDestination.PostAd to R.string.nav_add,
    SellaVelDestination.Messages to R.string.nav_chat,
    SellaVelDestination.Account to R.string.nav_account,
)

/**
 * The app's root: the start destination, the bottom bar and the navigation graph, and the password
 * recovery link.
 */
@Composable
fun SellaVelApp() {
    val container = LocalAppContainer.current
    val activity = LocalContext.current as MainActivity
    // Fixed once, and kept across recreation, because NavHost must not get a new start. Onboarding
    // needs no session; otherwise it waits until the stored session has been restored or not.
    var start by rememberSaveable {
        val seen = activity.getSharedPreferences("al_souq", Context.MODE_PRIVATE).getBoolean("has_seen_onboarding", false)
        mutableStateOf(if (seen) null else SellaVelDestination.Onboarding.route)
    }
    LaunchedEffect(Unit) {
        if (start != null) return@LaunchedEffect
        val status = container.authRepository.sessionStatus.first { it !is SessionStatus.Initializing }
        start = if (status is SessionStatus.Authenticated) SellaVelDestination.Home.route else SellaVelDestination.Login.route
    }
    // Nothing is shown while the session is being restored.
    val startDestination = start ?: return

    val navController = rememberNavController()
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val showsBar = tabs.any { it.first.route == route }
    // The signed-in user's unread messages for the Messages tab's badge, counted again each time the bar shows on
    // a new route; routes without the bar need no count.
    var unread by remember { mutableIntStateOf(0) }
    LaunchedEffect(route) {
        if (!showsBar) return@LaunchedEffect
        unread = container.authRepository.currentUserId?.let { container.chatRepository.getUnreadMessageCount(it) } ?: 0
    }
    Scaffold(
        bottomBar = {
            if (showsBar) NavigationBar {
                tabs.forEach { (destination, label) ->
                    val badge = if (destination == SellaVelDestination.Messages) unread else 0
                    NavigationBarItem(
                        selected = route == destination.route,
                        onClick = {
                            // Home is the root of the signed-in area; the graph's start has been
                            // popped by the time a tab shows.
                            navController.navigate(destination.route) {
                                popUpTo(SellaVelDestination.Home.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            if (badge > 0) {
                                BadgedBox(badge = { Badge { Text("$badge") } }) { Icon(destination.icon, contentDescription = null) }
                            } else Icon(destination.icon, contentDescription = null)
                        },
                        label = { Text(stringResource(label)) },
                        // Under a label the icon's semantics are cleared, so the tab itself tells the badge's count.
                        modifier = if (badge > 0) Modifier.semantics { stateDescription = "$badge" } else Modifier,
                    )
                }
            }
        },
    ) { padding ->
        SellaVelNavGraph(navController, startDestination, padding)
        // Here, after the graph, so the graph is set before this navigates. A recovery link
        // carries the session in its fragment ("access_token=…&type=recovery").
        val intent by activity.latestIntentFlow.collectAsState()
        LaunchedEffect(intent) {
            val fragment = intent?.data?.fragment ?: return@LaunchedEffect
            if ("type=recovery" !in fragment.split('&')) return@LaunchedEffect
            // The session is imported here, so a link without tokens, or with tokens the backend refuses,
            // fails in this coroutine and still opens ResetPassword, which then tells that no session exists.
            runCatching {
                val session = SupabaseProvider.auth.parseSessionFromFragment(fragment)
                SupabaseProvider.auth.importSession(session.copy(user = SupabaseProvider.auth.retrieveUser(session.accessToken)))
            }
            // The graph takes calls on the main thread only, and an effect's dispatcher (unconfined under the
            // Compose test rule) may resume the network call above on another.
            withContext(Dispatchers.Main) {
                navController.navigate(SellaVelDestination.ResetPassword.route)
                activity.clearRecoveryMarker()
            }
        }
    }
}
