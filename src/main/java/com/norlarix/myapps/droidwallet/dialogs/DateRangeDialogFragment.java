/*
 * Lets the user choose one time interval and reports the index of the chosen row. newInstance
 * packs the title, the "all" flag, the preselected row and the Cancel-button flag into the
 * arguments. onCreateDialog rebuilds the item list from resources on every creation. A row tap,
 * the optional Cancel button and onCancel each end in one call to dateRangeResult. Indexes refer
 * to the list as shown, so with the "all" row the interval at index i of the resource array is
 * reported as i + 1.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

/**
 * Single-choice list of R.array.time_intervals. With "all" first, row 0 is R.string.overall and
 * the intervals follow shifted by one. The chosen row goes to the listener; Cancel, back or a
 * touch outside give -1.
 */
public class DateRangeDialogFragment extends DialogFragment {

    /**
     * Receives the index of the tapped row, or -1 when the dialog ends without a choice.
     */
    public interface DateRangeResult
    {
        void dateRangeResult(int position);
    }

    /**
     * A plain field, so callers set it again after re-creation (findFragmentByTag).
     */
    private DateRangeResult result;
    public void setDateRangeResult(DateRangeResult listener)
    {
        result = listener;
    }

    /**
     * checkedPosition is an index into the shown list, counting the "all" row when present; -1
     * preselects nothing. cancelable only decides whether a Cancel button is added. setCancelable
     * is never called, so back and outside touches still go through onCancel.
     */
    public static DateRangeDialogFragment newInstance(String title, boolean withAllRowFirst,
                                                      int checkedPosition, boolean cancelable)
    {
        DateRangeDialogFragment f = new DateRangeDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("all", withAllRowFirst);
        args.putInt("checked", checkedPosition);
        args.putBoolean("cancelable", cancelable);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String[] intervals = getResources().getStringArray(R.array.time_intervals);
        String[] items = intervals;
        // For example, with n intervals in the resource the list grows to n + 1 entries, the
        // overall label at 0 and interval i at i + 1.
        if (args.getBoolean("all"))
        {
            items = new String[intervals.length + 1];
            items[0] = getString(R.string.overall);
            System.arraycopy(intervals, 0, items, 1, intervals.length);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"))
               .setSingleChoiceItems(items, args.getInt("checked"), new DialogInterface.OnClickListener() {
                   // A tap both selects and closes, because the dialog has no OK step; the
                   // listener gets the shown-list index.
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       if (result != null)
                           result.dateRangeResult(which);
                   }
               });

        // When the flag is false, no Cancel button is added.
        if (args.getBoolean("cancelable"))
        {
            // Dismissing through a button is not a cancel, so onCancel does not send a second -1
            // after this one.
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (result != null)
                        result.dateRangeResult(-1);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass runs first. This handler is reached by back or an outside touch, and
        // reports the same -1 as the Cancel button.
        super.onCancel(dialog);
        if (result != null)
            result.dateRangeResult(-1);
    }
}
