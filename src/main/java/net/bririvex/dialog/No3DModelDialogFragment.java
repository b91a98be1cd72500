package net.bririvex.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.bririvex.vgm.R;

/**
 * Tells the user that the opened file holds no 3D model; OK closes the viewer, which has nothing
 * to show.
 */
public class No3DModelDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.no_3d_model_title)
            .setMessage(R.string.no_3d_model_message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> requireActivity().finish())
            .create();
    }
}
