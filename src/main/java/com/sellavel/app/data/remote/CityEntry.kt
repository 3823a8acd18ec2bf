package com.sellavel.app.data.remote

/** A city with Arabic and English names, its country and coordinates. */
data class CityEntry(
    val nameAr: String,
    val nameEn: String,
    val countryAr: String,
    val countryEn: String,
    val lat: Double,
    val lng: Double
) {
    // Prefers the Arabic names, falling back to the English ones when blank.
    override fun toString(): String {
        val city = nameAr.ifBlank { nameEn }
        val country = countryAr.ifBlank { countryEn }
        // Separator is the Arabic comma; a blank country yields only the city, e.g. "Riyadh".
        return if (country.isBlank()) city else "$city، $country"
    }
}
