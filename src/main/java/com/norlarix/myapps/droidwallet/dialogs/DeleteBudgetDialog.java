package com.norlarix.myapps.droidwallet.dialogs;

import com.norlarix.myapps.droidwallet.Classes.Budget;

/**
 * Asks before a budget is deleted. The listener gets the DialogInterface button pressed
 * (BUTTON_POSITIVE to delete), the list position and the budget passed to newInstance.
 * The listener is a plain field and must be set again if the fragment is recreated.
 */
public class DeleteBudgetDialog extends DeleteItemDialog<Budget>
{
    public interface DeleteBudgetInterface
    {
        void onDeleteDialogResult(int dialogResult, int viewHolderPosition, Budget budget);
    }

    private DeleteBudgetInterface deleteBudgetInterface;

    public static DeleteBudgetDialog newInstance(String title, String message, Budget budget, int position)
    {
        DeleteBudgetDialog f = new DeleteBudgetDialog();
        f.setArguments(arguments(title, message, budget, position));
        return f;
    }

    public void setDeleteInterface(DeleteBudgetInterface listener)
    {
        deleteBudgetInterface = listener;
    }

    @Override
    void onResult(int which, int position, Budget budget) {
        if (deleteBudgetInterface != null)
            deleteBudgetInterface.onDeleteDialogResult(which, position, budget);
    }
}
