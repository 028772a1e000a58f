/*
 * Turns epoch milliseconds into local time in a named zone, then formats that time with a pattern
 * built from the display flags.
 */
package time

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateTimeUtils {
    fun localTime(now: Long, timeZone: String): LocalDateTime =
        Instant.ofEpochMilli(now).atZone(ZoneId.of(timeZone)).toLocalDateTime()
}

class TimeFormatterProvider(val is24Hour: Boolean) {
    companion object {
        /**
         * Always 24-hour, so format never adds the AM/PM marker.
         */
        fun get() = TimeFormatterProvider(true)
    }
}

object TimeFormatter {
    fun format(provider: TimeFormatterProvider, time: LocalDateTime, showSeconds: Boolean, showAmPm: Boolean, showDate: Boolean): String {
        var pattern = if (provider.is24Hour) "HH:mm" else "h:mm"
        if (showSeconds) pattern += ":ss"
        if (showAmPm && !provider.is24Hour) pattern += " a"
        // The date goes in front of the time, so 24-hour with seconds and date gives "d MMM
        // HH:mm:ss", which prints "3 Mar 14:05:09" in an English locale.
        if (showDate) pattern = "d MMM $pattern"
        return time.format(DateTimeFormatter.ofPattern(pattern))
    }
}
