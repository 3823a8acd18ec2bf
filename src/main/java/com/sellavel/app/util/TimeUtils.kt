/*
 * Turns a timestamp string into a localized "how long ago" phrase drawn from string resources. The
 * text is normalized and parsed into an Instant through a chain of increasingly lenient formats.
 * The elapsed seconds then pick a time unit and a count-specific resource. Blank input,
 * unparseable input and future timestamps all end in the "just now" string: any exception reaches
 * the outer catch, and negative differences fall under the first threshold.
 */
package com.sellavel.app.util

import android.content.Context
import com.sellavel.app.R

object TimeUtils {
    fun getRelativeTime(context: Context, isoString: String?): String {
        if (isoString.isNullOrBlank()) return context.getString(R.string.time_just_now)

        return try {
            // Replacing spaces with T lets a date and time separated by a space parse as ISO.
            val normalized = isoString.trim().replace(" ", "T")
            
            // Try several timestamp formats, from offset-aware to plain local time.
            val instant = try {
                // OffsetDateTime accepts strings with an explicit offset; each failure drops to
                // the next, more lenient attempt.
                java.time.OffsetDateTime.parse(normalized).toInstant()
            } catch (e: Exception) {
                try {
                    java.time.Instant.parse(normalized)
                } catch (e2: Exception) {
                    // If it still fails, it might be a 'LocalDateTime' string missing Z
                    // Attempt to append Z and try again
                    val withZ = if (!normalized.contains("Z") && !normalized.contains("+") && !normalized.contains("-")) {
                        normalized + "Z"
                    } else normalized
                    
                    try {
                        java.time.Instant.parse(withZ)
                    } catch (e3: Exception) {
                        // Final fallback: Parse as LocalDateTime and assume UTC
                        val dateTime = java.time.LocalDateTime.parse(
                            normalized, 
                            java.time.format.DateTimeFormatter.ISO_DATE_TIME
                        )
                        // A string with no zone information is read as UTC wall-clock time; if
                        // even this parse throws, the outer catch returns "just now".
                        dateTime.atZone(java.time.ZoneId.of("UTC")).toInstant()
                    }
                }
            }
            
            val now = java.time.Instant.now()
            // Duration seconds are whole seconds; a timestamp ahead of now gives a negative count,
            // which the first branch maps to "just now".
            val diffSeconds = java.time.Duration.between(instant, now).seconds

            when {
                diffSeconds < 30 -> context.getString(R.string.time_just_now)
                diffSeconds < 3600 -> {
                    val minutes = diffSeconds / 60
                    when {
                        // Minutes is 1 for anything from 60 to 119 s (90 s gives 1), so both read
                        // as the singular string.
                        minutes <= 1 -> context.getString(R.string.time_minute)
                        minutes == 2L -> context.getString(R.string.time_minutes_2)
                        // Each unit has separate resources for exactly 2, for 3 to 10 and for
                        // larger counts.
                        minutes in 3..10 -> context.getString(R.string.time_minutes_few, minutes.toInt())
                        else -> context.getString(R.string.time_minutes_many, minutes.toInt())
                    }
                }
                diffSeconds < 86400 -> {
                    val hours = diffSeconds / 3600
                    when {
                        hours == 1L -> context.getString(R.string.time_hour)
                        hours == 2L -> context.getString(R.string.time_hours_2)
                        hours in 3..10 -> context.getString(R.string.time_hours_few, hours.toInt())
                        else -> context.getString(R.string.time_hours_many, hours.toInt())
                    }
                }
                // From 24 h up to 48 h reads as "yesterday", so the day branch starts at 2.
                diffSeconds < 172800 -> context.getString(R.string.time_yesterday)
                diffSeconds < 2592000 -> {
                    val days = diffSeconds / 86400
                    when {
                        days == 2L -> context.getString(R.string.time_days_2)
                        days in 3..10 -> context.getString(R.string.time_days_few, days.toInt())
                        else -> context.getString(R.string.time_days_many, days.toInt())
                    }
                }
                diffSeconds < 31_536_000 -> {
                    // A month is a fixed 30 days, so this yields 1 to 12; 364 days is 31,449,600
                    // s, which gives 12.
                    val months = diffSeconds / 2592000
                    when {
                        months == 1L -> context.getString(R.string.time_month)
                        months == 2L -> context.getString(R.string.time_months_2)
                        months in 3..10 -> context.getString(R.string.time_months_few, months.toInt())
                        else -> context.getString(R.string.time_months_many, months.toInt())
                    }
                }
                else -> {
                    // Years are fixed 365-day spans.
                    val years = diffSeconds / 31_536_000
                    when {
                        years == 1L -> context.getString(R.string.time_year)
                        years == 2L -> context.getString(R.string.time_years_2)
                        years in 3..10 -> context.getString(R.string.time_years_few, years.toInt())
                        else -> context.getString(R.string.time_years_many, years.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            context.getString(R.string.time_just_now)
        }
    }

}
