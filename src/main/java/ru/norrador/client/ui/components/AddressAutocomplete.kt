package ru.norrador.client.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.norrador.client.data.GeoSuggestion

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
    // Starts dismissed so no list shows until the user types, and every edit sets it back to
    // false.
    var isDismissed by remember { mutableStateOf(true) }
    // Searches run in the composition's scope and are cancelled when the field leaves the screen.
    val scope = rememberCoroutineScope()
    // Keeps the running search so the next keystroke can cancel it before launching another,
    // leaving at most one search per field.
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
                    // Clearing the list and the spinner here matters because the job just
                    // cancelled will not report back for this query.
                    suggestions = emptyList()
                    isLoading = false
                    return@OutlinedTextField
                }
                isLoading = true
                searchJob = scope.launch {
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

        // The list needs both conditions: text typed since the last dismissal and at least one
        // suggestion.
        if (!isDismissed && suggestions.isNotEmpty()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .heightIn(max = 240.dp),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The suggestion rows get a setter for the dismissed flag so the list can hide
                // itself.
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
