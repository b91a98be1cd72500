/*
 * Inflates a progress layout for a spinner dialog and fixes its size from dimension resources.
 */
package net.bririvex.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.bririvex.ar.R;

public class SpinnerDialogUtils {

  public static View getProgressSpinnerDialogDefaultView(Activity act, int progressBarLayout) {
    final LayoutInflater inflater = act.getLayoutInflater();
    final int width = act.getResources().getDimensionPixelSize(R.dimen.spinner_dialog_width);
    final int height = act.getResources().getDimensionPixelSize(R.dimen.spinner_dialog_width);
    // With a null parent, the root's own layout attributes are not applied, so the size is set
    // explicitly afterwards.
    final View spinnerView = inflater.inflate(progressBarLayout, null, false);
    spinnerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    return spinnerView;
  }
}
