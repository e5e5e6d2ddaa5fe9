/*
 * Shows a confirm dialog with positive and negative buttons and an optional neutral one, and
 * passes the pressed button's code with a Transaction to the registered listener. There is no
 * factory, so the caller must supply arguments under "delete", "message", "title", "show",
 * "neutral" and either "transaction" or "id" before showing it. onCreateDialog reads them once and
 * builds the Transaction that all the buttons capture. It then wires each button to dismiss the
 * dialog and report its code.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.R;

public class OkCancelDialogFragment extends DialogFragment
{
    /**
     * Receives 0, 1 or 2 for the pressed button, together with the Transaction built in
     * onCreateDialog.
     */
    public interface DeleteTransactionInterface
    {
        void onDeleteDialogResult(int which, Transaction transaction);
    }

    // For dialog results from fragment dialogs
    private DeleteTransactionInterface deleteTransactionInterface;

    public void setDeleteInterface(DeleteTransactionInterface listener)
    {
        deleteTransactionInterface = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final boolean deleteItem = args.getBoolean("delete");
        String message = args.getString("message");
        String title = args.getString("title");
        boolean showNeutral = args.getBoolean("show");
        final String neutral = args.getString("neutral");
        final Transaction transaction;

        // A parcelled Transaction is passed through as it is. Otherwise a new Transaction(0)
        // carries only the transactionId read from "id", which becomes 0 if that key is also
        // absent.
        if (args.containsKey("transaction"))
            transaction = args.getParcelable("transaction");
        else
        {
            transaction = new Transaction(0);
            transaction.transactionId = args.getLong("id");
        }

        // Results: 0 = positive, 1 = negative, 2 = neutral
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The "delete" flag only switches the positive label between Delete and OK; the reported
        // code is 0 in both cases.
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(getString(deleteItem ? R.string.delete : R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // With no listener set, each button only dismisses the dialog.
                                if (deleteTransactionInterface != null)
                                    deleteTransactionInterface.onDeleteDialogResult(0, transaction);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (deleteTransactionInterface != null)
                                    deleteTransactionInterface.onDeleteDialogResult(1, transaction);
                            }
                        });

        // The neutral button appears only when "show" is true, and it is labelled with the
        // "neutral" string.
        if (showNeutral)
        {
            builder.setNeutralButton(neutral,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (deleteTransactionInterface != null)
                                deleteTransactionInterface.onDeleteDialogResult(2, transaction);
                            }
                        });
        }

        return builder.create();
    }
}
