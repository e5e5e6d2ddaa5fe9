package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.R;

/**
 * Asks before a budget is deleted. The listener gets the DialogInterface button pressed
 * (BUTTON_POSITIVE to delete), with the view holder position and the budget passed to
 * newInstance. The listener is a plain field and must be set again if the fragment is recreated.
 */
public class DeleteBudgetDialog extends DialogFragment
{
    public interface DeleteBudgetInterface
    {
        void onDeleteDialogResult(int dialogResult, int viewHolderPosition, Budget budget);
    }

    private DeleteBudgetInterface deleteBudgetInterface;

    public static DeleteBudgetDialog newInstance(String title, String message, Budget budget, int position)
    {
        DeleteBudgetDialog f = new DeleteBudgetDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putParcelable("budget", budget);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public void setDeleteInterface(DeleteBudgetInterface listener)
    {
        deleteBudgetInterface = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final Budget budget = args.getParcelable("budget");
        final int position = args.getInt("position");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (deleteBudgetInterface != null)
                    deleteBudgetInterface.onDeleteDialogResult(which, position, budget);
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
