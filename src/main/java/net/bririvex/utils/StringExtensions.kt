
/*
 * String helpers that append a missing suffix, build uppercase initials from space-separated
 * words, and return text with yellow background spans over each match of a search term. The
 * extension functions sit inside an object, so Kotlin callers import them from StringExtensions,
 * while @JvmStatic exposes them to Java as static methods.
 */
package net.bririvex.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import java.text.Normalizer

object StringExtensions {

@JvmStatic
fun String.appendIfMissing(suffix:String):String{
    if (!this.endsWith(suffix))
        return this+suffix
    else return this
}

@JvmStatic
fun String.getFirstTwoInitials(): String {
    return this.getInitials(2)
}

@JvmStatic
fun String.getInitials(count: Int): String {
    if(count < 0){
        throw IllegalArgumentException()
    }
    // Empty pieces from repeated spaces are dropped; for "new  york city" and count 2, the
    // initials are "NYC", cut to "NY".
    val splits = this.split(" ").filterNot { it.isEmpty() }
    var initials: String = splits.map { it.first().toUpperCase() }.joinToString(separator = "")
    if (initials.length > count) {
        initials = initials.substring(0, count)
    }

    return initials
}

@JvmStatic
fun highlight(searchedString: String?, originalText: String): CharSequence {
    if (searchedString.isNullOrEmpty()) {
        return originalText
    } else {
        // Matches are found in an accent-stripped, lowercased copy, so "Café" is found by "cafe";
        // the search term itself is not normalized.
        val lowerCaseSearched = Normalizer.normalize(originalText, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").toLowerCase()
        var start = lowerCaseSearched.indexOf(searchedString)
        if (start < 0) {
            return originalText
        } else {
            val highlighted = SpannableString(originalText)
            while (start >= 0) {
                val spanStart = Math.min(start, originalText.length)
                val spanEnd = Math.min(start + searchedString.length, originalText.length)
                highlighted.setSpan(BackgroundColorSpan(Color.YELLOW), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = lowerCaseSearched.indexOf(searchedString, start + searchedString.length)
            }
            return highlighted
        }
    }
}
}
