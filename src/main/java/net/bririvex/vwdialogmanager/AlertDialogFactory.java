package net.bririvex.vwdialogmanager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Factory class for creating alert dialogs.
 */
public class AlertDialogFactory {

    /**
     * Key under which the custom view's id is put into the dialog args, so button and show
     * callbacks, which receive the same Bundle, can look the view up. A view without an id stores
     * View.NO_ID (-1).
     */
    public static final String VIEW_ID = "VIEW_ID";

    //<editor-fold desc="static methods">

    /**
     * Creates an {@link AlertDialog} according to the provided dataHolder
     *
     * @param fragment   The {@link Fragment} to show the dialog from.
     * @param dataHolder The dialog data holder to construct the dialog according to.
     * @param args       Arguments Bundle received in onCreateDialog
     * @return The created dialog
     */
    static AlertDialog newAlertDialog(Fragment fragment, DialogDataHolder dataHolder, Bundle args) {
        return dialogFromDataHolder(fragment, dataHolder, args);
    }
    //</editor-fold>

    //<editor-fold desc="private static">

    private static AlertDialog dialogFromDataHolder(Fragment fragment, final DialogDataHolder dataHolder, final Bundle args) {
        final FragmentActivity activity = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A nonzero resource id takes precedence over the plain string; with neither set the title
        // is null.
        builder.setTitle((dataHolder.dialogTitleResId != 0) ? activity.getString(dataHolder.dialogTitleResId) : dataHolder.dialogTitle);
        builder.setMessage((dataHolder.dialogMessageResId != 0) ? activity.getString(dataHolder.dialogMessageResId) : dataHolder.dialogMessage);

        // The builder is cancelable if either flag is set; AlertDialogFragment then applies the
        // back-press and outside-tap flags separately.
        builder.setCancelable(dataHolder.isCancelableOnBackPressed || dataHolder.isCancelableOnOutsideTap);

        // Every annotated method is invoked on this object, so it must implement
        // listenersInterface. With parentIsFragment it is the parent fragment, otherwise the host
        // activity.
        final Object targetObject = dataHolder.parentIsFragment ? fragment.getParentFragment() : activity;

        View viewMethodResult;

        //container Method
        viewMethodResult = (View)getDialogElement(dataHolder, DialogView.class, targetObject, args, null);
        if (viewMethodResult != null) {
            builder.setView(viewMethodResult);
            args.putInt(VIEW_ID, viewMethodResult.getId());
        }

        //listAdapter method
        DialogListAdapter listAdapter;
        listAdapter = getDialogElement(dataHolder, Adapter.class, targetObject, args, null);
        if (listAdapter != null) {
            builder.setAdapter(listAdapter.adapter, listAdapter.listener);
        }

        //keyclickListener method
        DialogInterface.OnKeyListener keyListener;
        // The key listener method is called with null instead of the args Bundle.
        keyListener = getDialogElement(dataHolder, KeyListener.class, targetObject, null, null);
        if (keyListener != null) {
            builder.setOnKeyListener(keyListener);
        }

        //positive button listener
        if (dataHolder.positiveButtonTextId > 0) {
            builder.setPositiveButton(dataHolder.positiveButtonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeDialogAction(dialog, Positive.class, dataHolder, targetObject, args);
                }
            });
        }

        //neutral button listener
        if (dataHolder.neutralButtonTextId > 0) {
            builder.setNeutralButton(dataHolder.neutralButtonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeDialogAction(dialog, Neutral.class, dataHolder, targetObject, args);
                }
            });
        }

        //negative button listener
        if (dataHolder.negativeButtonTextId > 0) {
            builder.setNegativeButton(dataHolder.negativeButtonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeDialogAction(dialog, Negative.class, dataHolder, targetObject, args);
                }
            });
        }

        //create alert dialog and add onshow listener
        AlertDialog dialog = builder.create();
        // The show listener method gets the dialog and args; whatever it returns is ignored.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getDialogElement(dataHolder, ShowListener.class, targetObject, args, dialog);
            }
        });


        return dialog;
    }

    /**
     * Invokes a dialog action for the button listeners
     *
     * @param dialog     dialog object
     * @param methodType The action to invoke
     * @param dataHolder The dialogs data holder
     * @param targetObj  The dialogs listeners object
     * @param args       Arguments Bundle received in onCreateDialog
     */
    private static void invokeDialogAction(final DialogInterface dialog, final Class methodType, final DialogDataHolder dataHolder, final Object targetObj, Bundle args) {

        // The action method must accept (DialogInterface, Bundle). Exceptions it throws are
        // printed and not rethrown, and a missing method is logged only in debug mode.
        Method method = getMethod(dataHolder.listenersInterface, methodType);
        if (method != null) {
            try {
                method.invoke(targetObj, dialog, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DialogManagerLogger.logError("Dialog Error", "No such method in Dialog interface");
        }
    }

    /**
     * Gets an dialog element. Could be: View, DialogListAdapter, OnKeyListener or the ShowListener result
     *
     * @param dataHolder The dialog data holder
     * @param methodType The method type to get
     * @param targetObj  The dialog's listeners object
     * @param args       Arguments Bundle received by onCreateDialog
     * @param dialog     dialog
     * @param <T>        Return type
     * @return The requested element
     */
    private static <T> T getDialogElement(DialogDataHolder dataHolder, Class methodType, Object targetObj, Object args, DialogInterface dialog) {
        // If the interface has no method with this annotation, or the target object is null,
        // invoke throws NullPointerException. That exception is swallowed, so the element is
        // simply absent. A null listenersInterface also yields null.
        T result = null;
        if (dataHolder.listenersInterface != null) {
            Method method = getMethod(dataHolder.listenersInterface, methodType);
            try {
                if (dialog != null) {
                    result = (T)method.invoke(targetObj, dialog, args);
                } else {
                    result = (T)(method.getParameterTypes().length == 0 ? method.invoke(targetObj) : method.invoke(targetObj, args));
                }
            } catch (NullPointerException npe) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gets a method from a dialogs listeners interface
     *
     * @param dialogInterface The dialog listeners interface class
     * @param methodType      The method type to get
     * @return The annotated method, or null if there is none
     */
    private static Method getMethod(Class dialogInterface, Class<?> methodType) {
        // Only public methods, inherited ones included, are seen. If several carry the annotation,
        // the last one returned by getMethods() wins, and that order is unspecified.
        Method res = null;
        if (dialogInterface != null) {
            for (Method method : dialogInterface.getMethods()) {
                Annotation[] annotations = method.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().equals(methodType)) {
                        res = method;
                    }
                    System.out.println("method: " + method.getName() + ", annotation: " + annotation);
                }
            }
        }
        return res;
    }
    //</editor-fold>
}
