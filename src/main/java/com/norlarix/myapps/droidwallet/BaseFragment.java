package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norlarix.myapps.droidwallet.dialogs.DisplayMessageDialogFragment;

import java.util.ArrayList;

/**
 * Base of the tab fragments and the pie chart: keeps their cursors until the fragment is
 * destroyed, shows help text, and takes the end of a recurring pass it started.
 */
public class BaseFragment extends Fragment {

    private final ArrayList<Cursor> managedCursors = new ArrayList<Cursor>();

    /**
     * The cursor is closed in onDestroy. Adding it twice keeps one entry.
     */
    public void startManagingCursor(Cursor c) {
        if (!managedCursors.contains(c))
            managedCursors.add(c);
    }

    public void showHelp(Activity activity, String message) {
        DisplayMessageDialogFragment.newInstance(activity.getString(R.string.help), message)
                .show(((FragmentActivity) activity).getSupportFragmentManager(), "HELP_DIALOG");
    }

    /**
     * Called by UpdateRecurringTransactions when a pass this fragment started ends.
     */
    public void recurringTaskCompleted() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Cursor c : managedCursors)
            c.close();
        managedCursors.clear();
    }
}
