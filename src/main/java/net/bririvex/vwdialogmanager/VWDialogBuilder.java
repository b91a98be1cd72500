/*
 * Collects settings for an alert dialog in a fluent chain, then shows it as a fragment. The text,
 * button, cancel and listener-interface setters all write into one DialogDataHolder, while the
 * Bundle and FragmentManager stay in the builder. show() puts the holder into the Bundle under
 * "dialog_data", removes a dialog already showing under the same tag, and hands the Bundle to
 * AlertDialogFragment.newInstance. setFragmentManager must be called before show().
 */
package net.bririvex.vwdialogmanager;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class VWDialogBuilder {
    /**
     * Created in the constructor, so every setter can write to it without a null check; it reaches
     * the dialog inside fArgs under the "dialog_data" key.
     */
    private DialogDataHolder fHolder;
    /**
     * Optional caller arguments; show() creates an empty Bundle when none was set, and a
     * caller-supplied Bundle gains the "dialog_data" entry.
     */
    private Bundle fArgs;
    private FragmentManager fFragmentManager;

    public VWDialogBuilder() {
        fHolder = new DialogDataHolder();
    }

    public VWDialogBuilder setArgs(final Bundle args) {
        fArgs = args;
        return this;
    }

    public VWDialogBuilder setFragmentManager(final FragmentManager fragmentManager) {
        fFragmentManager = fragmentManager;
        return this;
    }

    public VWDialogBuilder setDialogTag(final String tag) {
        fHolder.dialogTag = tag;
        return this;
    }

    public VWDialogBuilder setDialogTitleResId(final int titleResId) {
        fHolder.dialogTitleResId = titleResId;
        return this;
    }

    public VWDialogBuilder setDialogTitle(final String title) {
        fHolder.dialogTitle = title;
        return this;
    }

    public VWDialogBuilder setDialogMessageResId(final int messageResId) {
        fHolder.dialogMessageResId = messageResId;
        return this;
    }

    public VWDialogBuilder setDialogMessage(final String message) {
        fHolder.dialogMessage = message;
        return this;
    }

    public VWDialogBuilder setParentIsFragment(final boolean parentIsFragment) {
        fHolder.parentIsFragment = parentIsFragment;
        return this;
    }

    public VWDialogBuilder setCancelableOnOutsideTap(final boolean isCancelableOnOutsideTap) {
        fHolder.isCancelableOnOutsideTap = isCancelableOnOutsideTap;
        return this;
    }

    public VWDialogBuilder setCancelableOnBackPressed(final boolean isCancelableOnBackPressed) {
        fHolder.isCancelableOnBackPressed = isCancelableOnBackPressed;
        return this;
    }

    public VWDialogBuilder setPositiveButtonTextId(final int positiveButtonTextId) {
        fHolder.positiveButtonTextId = positiveButtonTextId;
        return this;
    }

    public VWDialogBuilder setNeutralButtonTextId(final int neutralButtonTextId) {
        fHolder.neutralButtonTextId = neutralButtonTextId;
        return this;
    }

    public VWDialogBuilder setNegativeButtonTextId(final int negativeButtonTextId) {
        fHolder.negativeButtonTextId = negativeButtonTextId;
        return this;
    }

    /**
     * Only the Class object is stored in the holder, not a listener instance.
     */
    public VWDialogBuilder setListenersInterface(final Class<?> listenersInterface) {
        fHolder.listenersInterface = listenersInterface;
        return this;
    }

    public void show() {
        if (fArgs == null) {
            fArgs = new Bundle();
        }

        final AlertDialogFragment dialogFragment = getFragmentForHolder();

        // The fragment transaction behind show() is asynchronous; executing pending transactions
        // right after attaches the dialog before show() returns, so a later findFragmentByTag with
        // this tag finds it.
        dialogFragment.show(fFragmentManager, fHolder.dialogTag);
        fFragmentManager.executePendingTransactions();
    }

    private AlertDialogFragment getFragmentForHolder() {
        fArgs.putParcelable("dialog_data", fHolder);

        final AlertDialogFragment alertDialogFragment
                = (AlertDialogFragment) fFragmentManager.findFragmentByTag(fHolder.dialogTag);

        // Drop a still-showing dialog with the same tag before creating a new one
        if (alertDialogFragment != null && alertDialogFragment.getDialog() != null) {
            // The getDialog() check means a tagged fragment without a dialog object is left
            // attached. The removal is only committed, and the new fragment's show() commit is
            // queued after it, so the old dialog goes first.
            fFragmentManager.beginTransaction()
                    .remove(alertDialogFragment)
                    .commit();
        }
        fArgs.putParcelable("dialog_data", fHolder);
        // The fragment receives the whole Bundle, so any keys the caller put in travel with the
        // dialog data.
        return AlertDialogFragment.newInstance(fArgs);
    }
}
