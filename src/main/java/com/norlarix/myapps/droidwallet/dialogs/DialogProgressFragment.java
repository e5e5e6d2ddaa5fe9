/*
 * Shows a spinning, indeterminate progress dialog with a title and message taken from the
 * arguments. The fragment has no listener and never closes itself, so whatever code shows it must
 * also dismiss it once the work ends.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * An indeterminate progress spinner with a title and a message, kept in the arguments so it
 * survives re-creation.
 */
public class DialogProgressFragment extends DialogFragment {

    /**
     * Title and message go into the arguments, so a recreated fragment shows the same text.
     */
    public static DialogProgressFragment newInstance(String title, String message)
    {
        DialogProgressFragment f = new DialogProgressFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Indeterminate, so the spinner keeps turning without any setProgress calls.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
