package com.sellavel.app.data.model

import com.sellavel.app.R

/**
 * Reasons a user can give for a report. The [key] is the reason's identifier,
 * and the [labelResId] is the string resource for the displayed label.
 */
enum class ReportReason(val key: String, val labelResId: Int) {
    /**
     * Renaming a constant keeps its key, but editing a key changes the reason's identifier,
     * whatever the enum name is.
     */
    SPAM("spam", R.string.report_reason_spam),
    HARASSMENT("harassment", R.string.report_reason_harassment),
    SCAM("scam", R.string.report_reason_scam),
    INAPPROPRIATE("inappropriate", R.string.report_reason_inappropriate),
    FAKE_LISTING("fake_listing", R.string.report_reason_fake_listing),
    OTHER("other", R.string.report_reason_other)
}
