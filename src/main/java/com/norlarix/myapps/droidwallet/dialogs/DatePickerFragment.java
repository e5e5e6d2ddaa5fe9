package com.norlarix.myapps.droidwallet.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

/**
 * A date picker dialog opened on the date passed to newInstance. The picked date goes to the
 * DatePickerDone listener, which is a plain field and must be set again if the fragment is
 * recreated.
 */
public class DatePickerFragment extends DialogFragment {

    public interface DatePickerDone
    {
        void DateSetFunction(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private DatePickerDone datePickerDone;

    /**
     * @param month zero-based, as in Calendar
     */
    public static DatePickerFragment newInstance(int year, int month, int day)
    {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        f.setArguments(args);
        return f;
    }

    public void setDatePickerDone(DatePickerDone listener)
    {
        datePickerDone = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (datePickerDone != null)
                    datePickerDone.DateSetFunction(view, year, monthOfYear, dayOfMonth);
            }
        }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
