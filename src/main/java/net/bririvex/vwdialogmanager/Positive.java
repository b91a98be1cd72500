package net.bririvex.vwdialogmanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation to use to mark the positive dialog button method in the dialog listener interface.
 * The method must have a signature: void someCustomPositiveMethod(DialogInterface dialog, Bundle args).
 * When the dialog is built, the matching button click listeners would be attached using this method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Positive {

}
