package com.drametia.cyphysdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * Wait animation shown while a cloud request runs: a spinner in a dialog that the user cannot
 * dismiss. Call show and close on the main thread.
 */
public class CyphyWaitView {
    private Dialog dialog;

    public CyphyWaitView() {
    }

    /** Shows the spinner over the activity. Does nothing while it is already shown. */
    public void show(Activity activity) {
        // A null or finishing activity gets no dialog, so after show the spinner may still be
        // hidden.
        if (isShowing() || activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // Neither back nor a touch outside closes it; only close() does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /** Closes the spinner if it is shown. */
    public void close() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The window of a destroyed activity is already gone.
                e.printStackTrace();
            }
            // Cleared even when dismiss threw, so the next show builds a new dialog.
            dialog = null;
        }
    }

    /** Whether the spinner is shown. */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
