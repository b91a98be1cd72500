/*
 * Builds unique-looking file names by appending a local timestamp to a base name.
 */
package net.bririvex.ar.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Produces "name_yyyyMMdd-HHmmssM.suffix", where M is the millisecond count without zero padding,
 * so 7 ms appends "7" rather than "007".
 */
fun composeFileName(fileName: String, suffix: String): String {
    return "${fileName}_${getTimeStamp()}.$suffix"
}

private fun getTimeStamp(): String {
    val time = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    val millis = System.currentTimeMillis() % 1000
    return time + millis.toString()
}
