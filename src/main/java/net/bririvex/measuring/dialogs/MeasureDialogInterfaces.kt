/*
 * Declares the button callback contracts for the measuring dialogs: each nested interface pairs
 * one @Positive and one @Negative method that takes the dialog and a Bundle, and DialogComposer
 * hands these types to its builder.
 */
package net.bririvex.measuring.dialogs

import android.content.DialogInterface
import android.os.Bundle
import net.bririvex.vwdialogmanager.Negative
import net.bririvex.vwdialogmanager.Positive

interface MeasureDialogInterfaces {

    interface VssNotEnabledDialog {
        @Positive
        fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle)

        @Negative
        fun negativeVssNotEnabledButton(dialog: DialogInterface, args: Bundle)
    }

    interface HeightChoosingModeDialog {
        @Positive
        fun interactiveHeightButton(dialog: DialogInterface, args: Bundle)

        @Negative
        fun manualHeightButton(dialog: DialogInterface, args: Bundle)
    }
}
