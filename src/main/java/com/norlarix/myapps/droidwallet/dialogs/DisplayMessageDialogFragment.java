/*
 * Shows a title and a message with a single OK button, both read from the arguments. The fragment
 * sends no result back and keeps no state beyond those two strings, which survive recreation.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

/**
 * A title, a message and an OK button that closes it.
 */
public class DisplayMessageDialogFragment extends DialogFragment {

    /**
     * Both strings are stored only in the arguments and are read back in onCreateDialog.
     */
    public static DisplayMessageDialogFragment newInstance(String title, String message)
    {
        DisplayMessageDialogFragment f = new DisplayMessageDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The OK button has a null listener; AlertDialog buttons still dismiss the dialog after a
        // click.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"))
               .setMessage(getArguments().getString("message"))
               .setPositiveButton(getString(R.string.ok), null);

        return builder.create();
    }
}
