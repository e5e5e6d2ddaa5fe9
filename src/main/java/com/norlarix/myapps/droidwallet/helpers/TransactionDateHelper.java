/*
 * Holds a transaction date as separate year, zero-based month and day fields, plus a cached
 * year-month-day string that updateDate builds from them. The constructor and each setter that
 * changes the fields write all three and then call updateDate, so getmDate stays in step with the
 * getters. A null or unparsable constructor input falls back to today's date.
 */
package com.norlarix.myapps.droidwallet.helpers;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class TransactionDateHelper {
    //Date related fields
    private int mYear;
    /**
     * Holds Calendar's zero-based month, where January is 0; updateDate adds one only when
     * formatting.
     */
    private int mMonth;
    private int mDay;
    private String mDate;

    public TransactionDateHelper(String date){
        if (date == null){
            setDateToToday();
        } else {
            try{
                Date parsedDate = StaticMethods.inDate.parse(date);
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(parsedDate);
                mYear = dateCalendar.get(Calendar.YEAR);
                mMonth = dateCalendar.get(Calendar.MONTH);
                mDay = dateCalendar.get(Calendar.DATE);
                updateDate();
            }catch (ParseException e) {
                // Falling back to today keeps the fields from staying at their default zeros and
                // mDate from staying null.
                e.printStackTrace();
                setDateToToday();
            }
        }
    }
    public void setDateToToday(){
        //Set today's date
        Calendar todayCalendar = Calendar.getInstance();
        mYear = todayCalendar.get(Calendar.YEAR);
        mMonth = todayCalendar.get(Calendar.MONTH);
        mDay = todayCalendar.get(Calendar.DATE);
        updateDate();
    }
    /**
     * The month must be zero-based, like Calendar.MONTH; no range check is done here.
     */
    public void setmDates(int mYear, int mMonth, int mDay) {
        this.mYear = mYear;
        this.mMonth = mMonth;
        this.mDay = mDay;
        updateDate();
    }
    public void setMDatesFromStringDate(String date) {
        try {
        Date parsedDate = StaticMethods.inDate.parse(date);
            Calendar transactionCal = Calendar.getInstance();
            transactionCal.setTime(parsedDate);
            mYear = transactionCal.get(Calendar.YEAR);
            // DAY_OF_MONTH gives the same value as the Calendar.DATE used in the constructor.
            mDay = transactionCal.get(Calendar.DAY_OF_MONTH);
            mMonth = transactionCal.get(Calendar.MONTH);
            updateDate();
        } catch (ParseException e) {
            // On a parse failure the previous fields and mDate are left unchanged.
            e.printStackTrace();
        }
    }
    public void updateDate() {
        String days, months;
        if (mDay < 10)
            days = "0" + mDay;
        else
            days = String.valueOf(mDay);
        // For example, mMonth 8 and mDay 5 yield "09" and "05"; the year is never padded.
        if (mMonth+1 < 10)
            months = "0" + (mMonth+1);
        else
            months = String.valueOf(mMonth+1);
        mDate = String.valueOf(mYear) + "-"
                + months + "-"
                + days;
    }
    public int getmYear() {
        return mYear;
    }
    public int getmMonth() {
        return mMonth;
    }
    public int getmDay() {
        return mDay;
    }
    public String getmDate() {
        return mDate;
    }
}
