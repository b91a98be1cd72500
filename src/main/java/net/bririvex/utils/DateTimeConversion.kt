
/*
 * Converts epoch milliseconds to Date, formats a Date as separate date and time strings, and
 * parses the expiry string of a shared link.
 */
package net.bririvex.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeConversion {

private const val sharedLinkExpiresDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

@JvmStatic
fun getDateByTimestamp(timestamp: Long): Date {
    val dateTime = Calendar.getInstance()
    dateTime.timeInMillis = timestamp
    return dateTime.time
}

/**
 * A null date yields two empty strings; otherwise the date uses the default locale's medium style
 * and the time uses the UK short style.
 */
@JvmStatic
fun formatDateAndTime(date: Date?): Pair<String, String> {
    var dateStr: String = ""
    var timeStr: String = ""

    if (date != null){
        dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
        timeStr = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.UK).format(date)

    }

    return Pair(dateStr, timeStr)
}

/**
 * The parse runs in UTC, and the pattern needs milliseconds and a literal Z; input that does not
 * match makes parse throw ParseException.
 */
@JvmStatic
fun parseSharedLinkExpiresDate(date: String): Date {
    return SimpleDateFormat(sharedLinkExpiresDatePattern, Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
}
}
