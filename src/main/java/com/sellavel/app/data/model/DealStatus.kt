package com.sellavel.app.data.model

/**
 * The raw strings are the values stored in the deals.status column.
 */
enum class DealStatus(val raw: String) {
    PENDING("pending"),
    CONFIRMED("confirmed"),
    CANCELLED("cancelled")
}
