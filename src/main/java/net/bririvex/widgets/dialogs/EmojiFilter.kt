/*
 * Builds, lazily and once, a one-element InputFilter array that rejects any typed or pasted text
 * containing symbol, combining-mark or surrogate characters.
 */
package net.bririvex.widgets.dialogs

import android.text.InputFilter
import android.text.Spanned

class EmojiFilter {
    val filter by lazy { arrayOf(inputFilter()) }

    private fun inputFilter(): InputFilter =
        with(object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                (start until end)
                    .forEach {
                        // One matching character drops the whole insertion: pasting "hi" followed
                        // by a surrogate-pair character inserts nothing. Returning null at the end
                        // keeps the source unchanged.
                        when (Character.getType(source[it])) {
                            Character.OTHER_SYMBOL.toInt(),
                            Character.NON_SPACING_MARK.toInt(),
                            Character.SURROGATE.toInt() -> return@filter ""
                            else -> return@forEach
                        }
                    }
                return null
            }
        }) { this }
}
