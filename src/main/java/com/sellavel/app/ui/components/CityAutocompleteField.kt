/*
 * A city text field with a suggestion dropdown and a location button. Typed text is searched
 * through the repository after a 300 ms pause, and the results fill the list. Picking a
 * suggestion, or getting a city from the device location, writes the city's text into the field
 * and records it as chosen, which stops the search effect from running again. It then reports the
 * city through onCitySelected. The location button either starts triggerGpsFetch at once or asks
 * for location permission first, and a grant starts the same fetch.
 */
package com.sellavel.app.ui.components

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sellavel.app.R
import com.sellavel.app.data.remote.CityEntry
import com.sellavel.app.data.remote.LocationRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CityAutocompleteField(
    value: String,
    onCitySelected: (CityEntry) -> Unit,
    locationRepository: LocationRepository,
    modifier: Modifier = Modifier,
    label: String = stringResource(R.string.city),
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on value, so a new value from the caller resets the text to it; otherwise typed text
    // stays local and is never pushed back to the caller.
    var query by remember(value) { mutableStateOf(value) }
    var expanded by remember { mutableStateOf(false) }
    var isLocating by remember { mutableStateOf(false) }
    var isSearching by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<CityEntry>>(emptyList()) }
    // Read once when first composed; after that only the permission launcher's result changes it,
    // so a grant made elsewhere is not seen until the launcher returns.
    var hasPermission by remember {
        mutableStateOf(locationRepository.hasLocationPermission(context))
    }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // The text of the city last chosen: the search effect skips it, so choosing does not reopen the list.
    var chosen by remember { mutableStateOf<String?>(null) }

    // Debounced search
    LaunchedEffect(query) {
        searchJob?.cancel()
        // Blank text, single characters and the chosen city's text never reach the repository; they
        // clear and close the list instead.
        if (query.isBlank() || query.length < 2 || query == chosen) {
            suggestions = emptyList()
            expanded = false
            return@LaunchedEffect
        }
        // A change of query cancels the running effect and starts a new one, so this delay is the
        // debounce: typing "Par" then "Pari" within 300 ms cancels the first effect before it
        // searches, and only "Pari" is searched.
        delay(300)
        isSearching = true
        suggestions = locationRepository.searchCities(context, query)
        isSearching = false
        // An empty result closes the list, so the dropdown only shows when there is something to
        // pick.
        expanded = suggestions.isNotEmpty()
    }

    // Permission launcher
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasPermission = result.values.any { granted -> granted }
        // True if either permission was granted, so approximate-only consent still enables the
        // fetch; it starts right away without a second tap.
        if (hasPermission) {
            triggerGpsFetch(scope, context, locationRepository, {
                isLocating = it
            }, {
                // The chosen text is stored before the query change is processed, so the effect it
                // triggers matches the query == chosen guard and closes the list instead of
                // searching for the city just picked.
                query = it.toString()
                chosen = query
                onCitySelected(it)
                expanded = false
            })
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.city_no_permission),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                if (it.isBlank()) {
                    // Clears the list in the same event as the edit, without waiting for the
                    // effect to run.
                    suggestions = emptyList()
                    expanded = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = false,
            label = { if (label.isNotBlank()) Text(label) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                IconButton(
                    onClick = {
                        if (!enabled) return@IconButton
                        if (hasPermission) {
                            // With permission already held, the fetch starts directly; the
                            // callbacks drive the spinner and apply the found city exactly as a
                            // tapped suggestion would.
                            triggerGpsFetch(scope, context, locationRepository, {
                                isLocating = it
                            }, {
                                query = it.toString()
                                chosen = query
                                onCitySelected(it)
                                expanded = false
                            })
                        } else {
                            // Asks for both fine and coarse location; the answer arrives in the
                            // launcher callback above, which decides whether to fetch.
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                )
                            )
                        }
                    },
                    enabled = enabled && !isLocating,
                ) {
                    // While a fetch runs, the button is also disabled, so tapping it cannot start
                    // a second fetch; it shows a spinner in place of the icon.
                    if (isLocating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.Default.LocationOn, contentDescription = null)
                    }
                }
            },
            isError = false,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                unfocusedIndicatorColor = MaterialTheme.colorScheme.outlineVariant,
            ),
        )

        // Dropdown suggestions
        if (expanded && suggestions.isNotEmpty()) {
            // The list sits in the same Box as the field, pushed down 56 dp by top padding so it
            // starts below the field; its height is capped at 200 dp, and longer lists scroll.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp)
                    .padding(top = 56.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                        shape = RoundedCornerShape(12.dp),
                    ),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // The displayed text is used both as the item key and as the label.
                items(suggestions, key = { it.toString() }) { city ->
                    Text(
                        text = city.toString(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Same steps as the location callbacks: set the text, mark it
                                // chosen so the search effect stands down, report the city, then
                                // close the list.
                                query = city.toString()
                                chosen = query
                                onCitySelected(city)
                                expanded = false
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Runs a location lookup in the caller's coroutine scope. It turns the device position into a city
 * through the repository, caches that city, and hands it to onCitySelected. Each failure shows a
 * toast instead of calling back.
 */
private fun triggerGpsFetch(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    repo: LocationRepository,
    isLocating: (Boolean) -> Unit,
    onCitySelected: (CityEntry) -> Unit,
) {
    scope.launch {
        // Set before the first suspending call, so the spinner shows for the whole lookup.
        isLocating(true)
        try {
            val result = repo.getCurrentLocation(context)
            if (result == null) {
                Toast.makeText(
                    context,
                    "Could not get location. Check your GPS settings.",
                    Toast.LENGTH_LONG,
                ).show()
                // Leaving early here still passes through finally, so isLocating is reset.
                return@launch
            }
            val city = repo.reverseGeocode(context, result.latitude, result.longitude)
            if (city != null) {
                // The city is cached before the callback runs.
                repo.cacheCity(city)
                onCitySelected(city)
            } else {
                Toast.makeText(
                    context,
                    "Could not determine city name",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } catch (e: CancellationException) {
            // Cancellation, such as the scope ending when the field leaves composition, is passed
            // on rather than being caught below and shown as a "Location error" toast.
            throw e
        } catch (_: Exception) {
            Toast.makeText(context, "Location error", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, on early return, on error and on cancellation, so the button is
            // always re-enabled.
            isLocating(false)
        }
    }
}
