package net.bririvex.vwdialogmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Utility class for manipulating and showing dialogs
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted", "UnusedDeclaration"})
public class DialogUtils {

    //region Show confirmation dialogs

    /**
     * Static method to show a dialog with 2 buttons
     *
     * @param fragmentManager    The FragmentManager this fragment will be added to.
     * @param parentIsFragment   True if the dialog's listeners are the dialog parents fragment. False if it's the parents activity.
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(FragmentManager fragmentManager, boolean parentIsFragment,
                                              String message, Class interfaceContainer) {
        // Yes/No dialog with no tag. Clicks call the interface's @Positive and @Negative methods
        // on the chosen parent.
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setParentIsFragment(parentIsFragment)
                .setDialogMessage(message)
                .setPositiveButtonTextId(android.R.string.yes)
                .setNegativeButtonTextId(android.R.string.no)
                .setListenersInterface(interfaceContainer)
                .show();
    }

    /**
     * Static method to show a dialog with 2 buttons. Assumes the dialog's listeners are in the dialog's host activity.
     *
     * @param fm                 The FragmentManager this fragment will be added to.
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(FragmentManager fm, String message,
                                              Class interfaceContainer) {
        // Listeners are looked up on the host activity. Passing a literal null as the second
        // argument does not compile, because the Bundle overload takes the same position.
        DialogUtils.showConfirmationDialog(fm, false, message, interfaceContainer);
    }

    /**
     * Static method to show a dialog with 2 buttons
     *
     * @param fragmentManager    The FragmentManager this fragment will be added to.
     * @param parentIsFragment   True if the dialog's listeners are the dialog parents fragment. False if it's the parents activity.
     * @param bArgs              argument bundle to be delivered to dialog
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(FragmentManager fragmentManager, boolean parentIsFragment, Bundle bArgs,
                                              String message, Class interfaceContainer) {
        // bArgs is handed to the builder. A null bArgs next to a boolean is likewise ambiguous
        // with the title overload.
        new VWDialogBuilder()
                .setArgs(bArgs)
                .setFragmentManager(fragmentManager)
                .setParentIsFragment(parentIsFragment)
                .setDialogMessage(message)
                .setPositiveButtonTextId(android.R.string.yes)
                .setNegativeButtonTextId(android.R.string.no)
                .setListenersInterface(interfaceContainer)
                .show();
    }

    /**
     * Static method to show a dialog with 2 buttons. Assumes the dialog's listeners are in the dialog's host activity.
     *
     * @param fm                 The FragmentManager this fragment will be added to.
     * @param bArgs              argument bundle
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(FragmentManager fm, Bundle bArgs, String message,
                                              Class interfaceContainer) {
        // Same as above, with the listeners on the host activity.
        DialogUtils.showConfirmationDialog(fm, false, bArgs, message, interfaceContainer);
    }
    //endregion

    /**
     * Static method to show a dialog with 1 button
     *
     * @param fragmentManager    The FragmentManager this fragment will be added to.
     * @param parentIsFragment   True if the dialog's listeners are the dialog parents fragment. False if it's the parents activity.
     * @param title              The dialogs title
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(final FragmentManager fragmentManager, final boolean parentIsFragment,
                                              final String title, String message, final Class interfaceContainer) {
        // Single OK button with a title. A String title here overloads the Bundle variant, so a
        // literal null title needs a cast.
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setParentIsFragment(parentIsFragment)
                .setDialogTitle(title)
                .setDialogMessage(message)
                .setPositiveButtonTextId(android.R.string.ok)
                .setListenersInterface(interfaceContainer)
                .show();
    }

    /**
     * Static method to show a dialog with 1 button. Assumes dialog's listeners are in dialog's host activity.
     *
     * @param fm                 The FragmentManager this fragment will be added to.
     * @param title              The dialogs title
     * @param message            The dialogs message
     * @param interfaceContainer The dialogs interface containing the dialogs click logic. The activity / fragment must implement the dialogs interface
     */
    public static void showConfirmationDialog(final FragmentManager fm, final String title, String message,
                                              final Class interfaceContainer) {
        // Listeners are looked up on the host activity.
        DialogUtils.showConfirmationDialog(fm, false, title, message, interfaceContainer);
    }

    /**
     * Static method to show a simple message like a toast, but longer
     *
     * @param fragmentManager    The FragmentManager this fragment will be added to.
     * @param parentIsFragment   True if the dialog's listeners are the dialog parents fragment. False if it's the parents activity.
     * @param title              The message's title
     * @param message            The message to show
     * @param interfaceContainer The dialog's interface
     */
    public static void showMessageDialog(FragmentManager fragmentManager, boolean parentIsFragment, String title, String message, Class interfaceContainer) {
        // The title doubles as the tag, so message dialogs with equal titles share a tag. The only
        // button shows the platform "cancel" text. With a null interfaceContainer no callbacks
        // run, but the button still closes the dialog.
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setParentIsFragment(parentIsFragment)
                .setDialogTag(title)
                .setDialogTitle(title)
                .setDialogMessage(message)
                .setPositiveButtonTextId(android.R.string.cancel)
                .setListenersInterface(interfaceContainer)
                .show();
    }

    /**
     * Static method to show a simple message like a toast, but longer
     *
     * @param fm                 The FragmentManager this fragment will be added to.
     * @param title              The message's title
     * @param message            The message to show
     * @param interfaceContainer The dialog's interface
     */
    public static void showMessageDialog(FragmentManager fm, String title, String message, Class interfaceContainer) {
        // Listeners are looked up on the host activity.
        DialogUtils.showMessageDialog(fm, false, title, message, interfaceContainer);
    }

    /**
     * Static convenience method for showing a message dialog with custom title and message text as resource IDs.
     *
     * @param activity   Parent activity.
     * @param titleResId Title resource ID.
     * @param msgResId   Message resource ID.
     */
    public static void showMessageDialog(Activity activity, int titleResId, int msgResId) {
        // Both resource ids are resolved before showing. An activity that is not a
        // FragmentActivity throws IllegalArgumentException.
        showMessageDialog(getSupportFragmentManager(activity), activity.getString(titleResId), activity.getString(msgResId), null);
    }

    /**
     * Static convenience method for showing a message dialog with custom title and message text.
     *
     * @param activity  Parent activity.
     * @param titleResId Title resource ID.
     * @param msg        Message String.
     */
    public static void showMessageDialog(Activity activity, int titleResId, String msg) {
        // Title is resolved from the resource; msg is used as given. No listeners interface is
        // set.
        showMessageDialog(getSupportFragmentManager(activity), activity.getString(titleResId), msg, null);
    }

    /**
     * Static convenience method for showing a message dialog with custom title and message text.
     *
     * @param activity           Parent activity.
     * @param titleResId         Title resource ID.
     * @param msgResId           Message resource ID.
     * @param interfaceContainer The dialog's interface
     */
    public static void showMessageDialog(Activity activity, int titleResId, int msgResId, Class interfaceContainer) {
        // Like the resource-id overload above, but clicks reach the interface's annotated methods
        // on the host activity.
        showMessageDialog(getSupportFragmentManager(activity), activity.getString(titleResId), activity.getString(msgResId), interfaceContainer);
    }

    /**
     * Closes opened dialogs
     *
     * @param fDialogTags     The list of dialog tags to close
     * @param fragmentManager The FragmentManager holding the dialogs.
     */
    public static void dismissOpenDialogs(ArrayList<String> fDialogTags, FragmentManager fragmentManager) {
        // The whole tag list is logged on every pass. A tag with no fragment is skipped, and a
        // fragment under that tag that is not a DialogFragment throws ClassCastException.
        for (String tag : fDialogTags) {
            DialogManagerLogger.logDebug("dismissOpenDialogs", "fDialogTags: " + TextUtils.join(", ", fDialogTags));
            DialogFragment openFragment = (DialogFragment)fragmentManager.findFragmentByTag(tag);
            if (openFragment != null) {
                openFragment.dismiss();
            }
        }
        // The caller's list is emptied even for tags whose dialogs were not found.
        fDialogTags.clear();
    }

    /**
     * Gets an {@link DialogInterface.OnKeyListener} implementation for dialogs from {@link DialogUtils#showProgressSpinnerDialog}
     * which would close the dialog when the back key is pressed and consume all key events.
     *
     * @return The {@link DialogInterface.OnKeyListener} for progress spinner dialogs
     */
    public static DialogInterface.OnKeyListener getProgressSpinnerDialogDefaultKeyListener() {
        // Returning true consumes every key. The listener fires for both key down and key up, so
        // dismiss can run twice per back press.
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    dialog.dismiss();
                }
                return true;
            }
        };
    }

    /**
     * Static method to show a progress spinner dialog to show a long action is on process
     *
     * @param activity The activity displaying the dialog.
     * @param dialogId The dialog tag.
     * @param container The container class containing the dialogs onKeyListener
     */
    public static void showProgressSpinnerDialog(Activity activity, String dialogId, Class<?> container) {
        // Listeners are looked up on the host activity. The dialog has no buttons or message, so
        // any content comes from the container's @DialogView method.
        FragmentManager fragmentManager = getSupportFragmentManager(activity);
        int dialogWidth = (int)activity.getResources().getDimensionPixelSize(R.dimen.spinner_dialog_width);
        int dialogHeight = (int)activity.getResources().getDimensionPixelSize(R.dimen.spinner_dialog_height);
        Bundle args = new Bundle();
        // These keys must match the ones AlertDialogFragment.onResume reads, or the window falls
        // back to WRAP_CONTENT.
        args.putInt("dialogWidth", dialogWidth);
        args.putInt("dialogHeight", dialogHeight);
        // Both cancel flags are false, so back press closes the dialog only if the container's
        // @KeyListener method does so, e.g. with getProgressSpinnerDialogDefaultKeyListener.
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setDialogTag(dialogId)
                .setListenersInterface(container)
                .setCancelableOnOutsideTap(false)
                .setCancelableOnBackPressed(false)
                .setArgs(args)
                .show();
    }

    /**
     * Static method to show a progress spinner dialog to show a long action is on process
     *
     * @param fragmentManager A {@link FragmentManager} from the parent activity / fragment
     * @param parentIsFragment True if the dialog's listeners are the dialog parents fragment. False if it's the parents activity.
     * @param resources       {@link Resources} from the parent activity / fragment
     * @param dialogId        The dialog tag.
     * @param container       The container class containing the dialogs onKeyListener
     */
    public static void showProgressSpinnerDialog(FragmentManager fragmentManager, boolean parentIsFragment, Resources resources, String dialogId, Class<?> container) {
        // Same sizing as the activity overload, but resources and the listener parent come from
        // the caller.
        int dialogWidth = (int)resources.getDimensionPixelSize(R.dimen.spinner_dialog_width);
        int dialogHeight = (int)resources.getDimensionPixelSize(R.dimen.spinner_dialog_height);
        Bundle args = new Bundle();
        args.putInt("dialogWidth", dialogWidth);
        args.putInt("dialogHeight", dialogHeight);
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setParentIsFragment(parentIsFragment)
                .setDialogTag(dialogId)
                .setListenersInterface(container)
                .setCancelableOnOutsideTap(false)
                .setCancelableOnBackPressed(false)
                .setArgs(args)
                .show();
    }

    //<editor-fold desc="private methods">
    private static FragmentManager getSupportFragmentManager(Activity activity) {
        // Dialogs are shown through the support FragmentManager, which only FragmentActivity
        // provides.
        if (!(activity instanceof FragmentActivity)) {
            throw new IllegalArgumentException("Trying to display dialog from activity that does not extend FragmentActivity");
        }
        return ((FragmentActivity)activity).getSupportFragmentManager();
    }
    //</editor-fold>
}
