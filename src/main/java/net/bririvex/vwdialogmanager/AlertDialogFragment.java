package net.bririvex.vwdialogmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A simple {@link DialogFragment} subclass which wraps an {@link AlertDialog}
 */
@SuppressWarnings("WeakerAccess, unused")
public class AlertDialogFragment extends DialogFragment {

    //<editor-fold desc="members">
    private DialogInterface.OnCancelListener fOnCancelListener;
    /**
     * Dialog data bundle key
     */
    public static final String DIALOG_DATA = "dialog_data";
    //</editor-fold>

    //<editor-fold desc="public">
    public static AlertDialogFragment newInstance(Bundle dialogData) {
        // A null bundle becomes one holding an empty data holder, so getArguments() and its
        // dialog data are never null later.
        Bundle args = (dialogData == null) ? new Bundle() : dialogData;
        if (dialogData == null) args.putParcelable(DIALOG_DATA, new DialogDataHolder());
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
    //</editor-fold>

    //<editor-fold desc="lifecycle">
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null) {
            return;
        }
        // -2 is WindowManager.LayoutParams.WRAP_CONTENT. It is used unless the args carry
        // dialogWidth or dialogHeight, as the progress spinner dialogs do.
        final int DEFAULT = -2;
        int width = getArguments().getInt("dialogWidth", DEFAULT);
        int height = getArguments().getInt("dialogHeight", DEFAULT);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle dialogArgs = getArguments();
        DialogDataHolder dialogDataHolder = dialogArgs.getParcelable(DIALOG_DATA);
        AlertDialog dialog = AlertDialogFactory.newAlertDialog(this, dialogDataHolder, dialogArgs);
        // The fragment stays cancelable if either way of cancelling is allowed; outside-tap cancelling
        // is set on the dialog itself below, and a disallowed back press is consumed there.
        setCancelable(dialogDataHolder.isCancelableOnBackPressed || dialogDataHolder.isCancelableOnOutsideTap);
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(dialogDataHolder.isCancelableOnOutsideTap);
            if (dialogDataHolder.isCancelableOnOutsideTap && !dialogDataHolder.isCancelableOnBackPressed) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
            }
            // The soft keyboard stays hidden when the dialog opens, even if the custom view has an
            // editable field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        return dialog;
    }
    //</editor-fold>

    //<editor-fold desc="listeners">
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle args = getArguments();
        DialogDataHolder dataHolder = args.getParcelable(DIALOG_DATA);
        if (dataHolder == null) {
            return;
        }
        // The dismiss callback goes to the same parent chosen for the button callbacks, and only
        // if it implements OnDismissListener.
        Object dismissListenerParent = dataHolder.parentIsFragment ? getParentFragment() : getActivity();
        if (dismissListenerParent instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener)dismissListenerParent;
            listener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (fOnCancelListener != null) {
            fOnCancelListener.onCancel(dialog);
        }
    }
    //</editor-fold>

    //<editor-fold desc="public methods">
    /**
     * Sets a cancel listener from the dialogs creator
     *
     * @param listener The listener
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // This is a plain field, so it is lost when the system recreates the fragment.
        fOnCancelListener = listener;
    }
    //</editor-fold>
}
