/*
 * Shows a text field that suggests addresses as the user types. Each edit cancels the previous
 * search job. If the trimmed query is long enough, a coroutine launches that loads suggestions
 * from the current city's local store, or from the server when the local store finds none. The
 * suggestions, spinner flag, dismissed flag and current job are remembered state that the field,
 * the loader and the dropdown share. Tapping a row writes its label back through the caller's
 * callback, reports the suggestion and hides the list.
 */
package ru.norrador.client.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.norrador.client.data.GeoSuggestRequest
import ru.norrador.client.data.GeoSuggestion
import ru.norrador.client.data.LocalAddressStorage
import ru.norrador.client.data.Storage
import ru.norrador.client.net.Api

/**
 * The caller owns the text through value and onValueChange. The suggestions and the dropdown
 * visibility are kept here.
 */
@Composable
fun AddressAutocomplete(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    onAddressSelected: (GeoSuggestion) -> Unit = {},
    modifier: Modifier = Modifier,
    supportingText: String? = null
) {
    var suggestions by remember { mutableStateOf<List<GeoSuggestion>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    // Starts true so no list shows before the first edit. Any edit sets it false, and tapping a
    // row sets it true again.
    var isDismissed by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Keeps the running search so the next edit can cancel it before launching another.
    var searchJob: Job? by remember { mutableStateOf<Job?>(null) }

    Column(modifier = modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = { query ->
                onValueChange(query)
                isDismissed = false
                searchJob?.cancel()
                // Search only once at least 3 non-blank characters are entered
                if (query.trim().length < 3) {
                    // For example, "  ab " trims to "ab", which has length 2. The list is cleared
                    // and the spinner stops, and no request is made.
                    suggestions = emptyList()
                    isLoading = false
                    return@OutlinedTextField
                }
                isLoading = true
                searchJob = scope.launch {
                    // The loader resets isLoading itself in its finally block, so it is not reset
                    // here.
                    loadAddressSuggestions(query, { suggestions = it }, { isLoading = it })
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                }
            },
            supportingText = supportingText?.let { { Text(it) } }
        )

        // The list needs both conditions: a tap hides it even while the old suggestions are still
        // held.
        if (!isDismissed && suggestions.isNotEmpty()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .heightIn(max = 240.dp),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The rows come from suggestionsContent, and the dismiss lambda is its only way to
                // change isDismissed.
                LazyColumn(
                    content = suggestionsContent(
                        suggestions = suggestions,
                        onValueChange = onValueChange,
                        onAddressSelected = onAddressSelected,
                        onDismissedChange = { isDismissed = it }
                    )
                )
            }
        }
    }
}

/**
 * Suggestions from the current city's local base, else from the server. Always ends with loading
 * false; a failed search shows no suggestions.
 */
internal suspend fun loadAddressSuggestions(
    query: String,
    setSuggestions: (List<GeoSuggestion>) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    try {
        val slug = Storage.citySlug
        // Without a city slug the local lookup is skipped. That leaves the list empty, so the
        // server is asked. The local search runs on the IO dispatcher.
        val local = if (slug == null) emptyList() else withContext(Dispatchers.IO) { LocalAddressStorage.suggest(slug, query) }
        // ifEmpty calls the server only when the local result has no entries. The server request
        // is scoped to the stored cityId.
        setSuggestions(local.ifEmpty { Api.service.geoSuggest(GeoSuggestRequest(query, cityId = Storage.cityId)) })
    } catch (e: CancellationException) {
        // Rethrown so a search cancelled by a newer edit ends as cancelled and does not clear the
        // list through the generic catch.
        throw e
    } catch (e: Exception) {
        setSuggestions(emptyList())
    } finally {
        setLoading(false)
    }
}

/** A row per suggestion; a tap hands its label and the suggestion back and hides the list. */
internal fun suggestionsContent(
    suggestions: List<GeoSuggestion>,
    onValueChange: (String) -> Unit,
    onAddressSelected: (GeoSuggestion) -> Unit,
    onDismissedChange: (Boolean) -> Unit,
): LazyListScope.() -> Unit = {
    items(suggestions) { s ->
        Text(
            s.label,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // This calls the caller's callback directly, not the text field's handler, so
                    // choosing a row sets the text without starting a new search.
                    onValueChange(s.label)
                    onAddressSelected(s)
                    onDismissedChange(true)
                }
                .padding(12.dp),
        )
    }
}
