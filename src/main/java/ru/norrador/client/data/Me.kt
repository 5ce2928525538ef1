package ru.norrador.client.data

/**
 * Only id, name and role are required; money fields default to 0.0, subscription to false.
 */
data class Me(
    val id: String,
    val email: String?,
    val phone: String?,
    val name: String,
    val role: String,
    val balance: Double = 0.0,
    val advanceLimit: Double = 0.0,
    val hasCourierSubscription: Boolean = false,
    val cityId: String? = null,
    val citySlug: String? = null,
    val cityName: String? = null,
) {
    /** What the user can spend: balance plus the advance limit. */
    val availableBalance: Double get() = balance + advanceLimit
}
