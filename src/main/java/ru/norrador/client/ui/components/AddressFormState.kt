/*
 * Holds the editable text of one address and converts it to and from AddressDetails. Coordinates
 * and label are never edited in the form, but they are carried along so that a round trip through
 * the form keeps them. isReady needs only a non-blank street and apartment.
 */
package ru.norrador.client.ui.components

import ru.norrador.client.data.AddressDetails

/**
 * Форма одного адреса: улица + 4 мелких поля. lat/lng/label несём «насквозь».
 */
data class AddressFormState(
    val street: String = "",
    val apartment: String = "",
    val entrance: String = "",
    val floor: String = "",
    val intercom: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val label: String? = null,
) {
    /** Street and apartment are filled. */
    val isReady: Boolean get() = street.isNotBlank() && apartment.isNotBlank()

    /** The form as one line of text, e.g. "ул. Роз, 5, кв. 12, подъезд 2". */
    val fullAddress: String
        get() = listOf(street.trim(), apartment.trim().takeIf { it.isNotEmpty() }?.let { "кв. $it" },
            entrance.trim().takeIf { it.isNotEmpty() }?.let { "подъезд $it" },
            floor.trim().takeIf { it.isNotEmpty() }?.let { "этаж $it" },
            intercom.trim().takeIf { it.isNotEmpty() }?.let { "домофон $it" })
            .filter { !it.isNullOrEmpty() }.joinToString(", ")

    /**
     * Each text field is trimmed, and an empty result becomes null. The method returns null only
     * when all five text fields are blank, so any coordinates or label are then dropped as well.
     */
    fun toDetails(): AddressDetails? {
        val street = street.trim().takeIf { it.isNotEmpty() }
        val apartment = apartment.trim().takeIf { it.isNotEmpty() }
        val entrance = entrance.trim().takeIf { it.isNotEmpty() }
        val floor = floor.trim().takeIf { it.isNotEmpty() }
        val intercom = intercom.trim().takeIf { it.isNotEmpty() }
        if (street == null && apartment == null && entrance == null && floor == null && intercom == null) return null
        return AddressDetails(street, apartment, entrance, floor, intercom, lat, lng, label)
    }

    companion object {
        /**
         * Null details give an empty form. If the street is null, the label fills the street
         * field, so a labelled point with no street still shows text and meets the street half of
         * isReady.
         */
        fun fromDetails(d: AddressDetails?): AddressFormState {
            if (d == null) return AddressFormState()
            return AddressFormState(
                street = d.street ?: d.label ?: "",
                apartment = d.apartment.orEmpty(),
                entrance = d.entrance.orEmpty(),
                floor = d.floor.orEmpty(),
                intercom = d.intercom.orEmpty(),
                lat = d.lat,
                lng = d.lng,
                label = d.label,
            )
        }
    }
}
