package com.drametia.cyphysdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog with a message and an OK button, used by the face picker for errors and hints.
 */
public class CyphyDialogView extends DialogFragment {
    /**
     * Key of the message in the fragment arguments, which the system keeps when it recreates the
     * fragment.
     */
    private static final String ARG_MESSAGE = "message";

    /** Needed to recreate the fragment; the message comes back from its arguments. */
    public CyphyDialogView() {
    }

    /**
     * The message goes into the arguments rather than a field, so it is still there after
     * recreation through the empty constructor.
     */
    public CyphyDialogView(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
