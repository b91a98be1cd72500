/*
 * Declares two dialog button callbacks, one marked @Positive and one @Negative; each receives the
 * dialog and a Bundle of arguments.
 */
package net.bririvex.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import net.bririvex.vwdialogmanager.Negative;
import net.bririvex.vwdialogmanager.Positive;

public interface IFileTooLargeDialog {

    @Positive
    void positiveFileTooLargeButton(DialogInterface dialog, Bundle args);

    @Negative
    void negativeFileTooLargeButton(DialogInterface dialog, Bundle args);
}
