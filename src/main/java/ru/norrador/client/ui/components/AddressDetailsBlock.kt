/*
 * Renders an address form without holding any state of its own: the caller owns the
 * AddressFormState and gets every edit through onChange as a new copy. A street autocomplete sits
 * above two rows of detail fields. Each callback copies the current state with only its own fields
 * replaced, so an edit shows up only once the caller passes the updated state back in.
 */
package ru.norrador.client.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Поля гео и деталей: street/lat/lng/label подставляются из выбранного
 * подсказкой адреса (ручной ввод улицы сбрасывает lat/lng/label),
 * детали (квартира/подъезд/этаж/домофон) — вручную.
 */
@Composable
fun AddressDetailsBlock(
    state: AddressFormState,
    onChange: (AddressFormState) -> Unit,
    streetLabel: String,
    supportingText: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to this outer column. The inner rows use their own
    // modifiers.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // On selection, the suggestion's label is written to both street and label. The two stay
        // equal until the street text is edited again.
        AddressAutocomplete(
            value = state.street,
            onValueChange = { onChange(state.copy(street = it, lat = null, lng = null, label = null)) },
            label = streetLabel,
            onAddressSelected = { s ->
                onChange(
                    state.copy(
                        street = s.label,
                        lat = s.lat,
                        lng = s.lng,
                        label = s.label,
                    )
                )
            },
            supportingText = supportingText,
        )
        // Both fields use weight(1f), so the row's width is split evenly between them, half each.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = state.apartment,
                onValueChange = { onChange(state.copy(apartment = it)) },
                label = { Text("Квартира") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.entrance,
                onValueChange = { onChange(state.copy(entrance = it)) },
                label = { Text("Подъезд") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        // This row is laid out like the row above. Floor and intercom are free text, so no numeric
        // check applies to the floor.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = state.floor,
                onValueChange = { onChange(state.copy(floor = it)) },
                label = { Text("Этаж") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.intercom,
                onValueChange = { onChange(state.copy(intercom = it)) },
                label = { Text("Домофон") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
