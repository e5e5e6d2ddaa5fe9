package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.R;

/**
 * Asks before a transaction is deleted. The listener gets the DialogInterface button pressed
 * (BUTTON_POSITIVE to delete), with the transaction and the list position passed to newInstance.
 * The listener is a plain field and must be set again if the fragment is recreated.
 */
public class DeleteTransactionDialog extends DialogFragment
{
    public interface DeleteTransactionInterface
    {
        void onDeleteDialogResult(int result, int position, Transaction tran);
    }

    private DeleteTransactionInterface deleteTransactionInterface;

    public static DeleteTransactionDialog newInstance(String title, String message, Transaction tran, int position)
    {
        DeleteTransactionDialog f = new DeleteTransactionDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putParcelable("transaction", tran);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public void setDeleteInterface(DeleteTransactionInterface listener)
    {
        deleteTransactionInterface = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final Transaction transaction = args.getParcelable("transaction");
        final int position = args.getInt("position");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (deleteTransactionInterface != null)
                    deleteTransactionInterface.onDeleteDialogResult(which, position, transaction);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(getString(R.string.delete), listener)
                .setNegativeButton(getString(R.string.cancel), listener);

        return builder.create();
    }
}
