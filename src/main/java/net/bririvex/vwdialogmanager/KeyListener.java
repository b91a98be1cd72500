package net.bririvex.vwdialogmanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation to use to mark the {@link android.content.DialogInterface.OnKeyListener} method in the dialog listener interface.
 * When the dialog is built, the OnKeyListener is attached using this method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeyListener {

}
