package com.norlarix.myapps.droidwallet.dialogs;

import com.norlarix.myapps.droidwallet.Classes.Transaction;

/**
 * Asks before a transaction is deleted. The listener gets the DialogInterface button pressed
 * (BUTTON_POSITIVE to delete), the list position and the transaction passed to newInstance.
 * The listener is a plain field and must be set again if the fragment is recreated.
 */
public class DeleteTransactionDialog extends DeleteItemDialog<Transaction>
{
    public interface DeleteTransactionInterface
    {
        void onDeleteDialogResult(int result, int position, Transaction tran);
    }

    private DeleteTransactionInterface deleteTransactionInterface;

    public static DeleteTransactionDialog newInstance(String title, String message, Transaction tran, int position)
    {
        DeleteTransactionDialog f = new DeleteTransactionDialog();
        f.setArguments(arguments(title, message, tran, position));
        return f;
    }

    public void setDeleteInterface(DeleteTransactionInterface listener)
    {
        deleteTransactionInterface = listener;
    }

    @Override
    void onResult(int which, int position, Transaction tran) {
        if (deleteTransactionInterface != null)
            deleteTransactionInterface.onDeleteDialogResult(which, position, tran);
    }
}
