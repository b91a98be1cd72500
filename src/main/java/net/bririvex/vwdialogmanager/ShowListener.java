package net.bririvex.vwdialogmanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation to use to mark the OnShow listener method in the dialog listener interface.
 * The method must have a signature: void someCustomShowListenerMethod(DialogInterface dialog, Bundle args).
 * When the dialog is built, the OnShowListener would be added to the dialog using this method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ShowListener {

}
