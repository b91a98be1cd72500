/*
 * Supplies an input filter that rejects typed or pasted text containing emoji-like characters.
 */
package net.bririvex.utils

import android.text.InputFilter

class EmojiFilter {
    val filter : Array<InputFilter> by lazy {
        arrayOf(inputFilter())
    }

    private fun inputFilter(): InputFilter {
        return InputFilter { source, start, end, _, _, _ ->
            var index = start
            while (index < end) {
                val type = Character.getType(source[index])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt() || type == Character.NON_SPACING_MARK.toInt()) {
                    // One surrogate, symbol or combining mark rejects the whole insertion, not
                    // just that character.
                    return@InputFilter ""
                }
                index++
            }
            // Null tells the framework to keep the inserted text unchanged.
            null
        }
    }
}
