package net.bririvex.vwdialogmanager;

/**
 * Interface to be implemented by activities or fragments requesting access to dialogs.
 */
public interface IDialogManipulator {
    /**
     * Adds a dialog tag to the dialog manipulator
     *
     * @param tag The tag of the dialog to add to the dialog manipulator
     */
    void addDialogTag(String tag);
}
