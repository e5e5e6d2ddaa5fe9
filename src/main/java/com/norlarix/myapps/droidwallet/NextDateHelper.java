/*
 * Computes the next occurrence of a repeating date from a start date and a DateRange interval
 * code. A constructor sets mDate and start_date and loads mCalendar through setMCalendar. Each
 * call to setAndGetNextDateForDisplay or setAndGetNextDateForDatabase runs adjustNextDate, which
 * moves mCalendar forward through the per-interval helpers, stores the result in nextDate and
 * formats it. The calendar keeps its position between calls, so successive calls give successive
 * dates, and calling both getters moves the date forward twice.
 */
package com.norlarix.myapps.droidwallet;

import android.util.Log;

import com.norlarix.myapps.droidwallet.helpers.DateRange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NextDateHelper {
    /**
     * Running position of the series; every adjust step moves it forward and never back.
     */
    private Calendar mCalendar;
    /**
     * Supplies the day of month that monthly steps try to keep; getStartDay parses it with the
     * yyyy-MM-dd database pattern.
     */
    private String start_date = null;
    private Date changedDate;
    /**
     * A DateRange constant that selects the step in adjustNextDateHelperFunction.
     */
    private int dateRangeInterval; 
    private String current_date;
    private Date mDate;
    private Date nextDate;
    public SimpleDateFormat databaseFormat;
    public SimpleDateFormat displayFormat;

    public NextDateHelper(){
        checkDatabaseFormat();
        // The default display pattern is the same as the database pattern.
        displayFormat = new SimpleDateFormat();
        displayFormat.applyPattern("yyyy-MM-dd");
        dateRangeInterval = DateRange.WEEKLY;
        mDate = Calendar.getInstance().getTime();
        current_date = databaseFormat.format(mDate);
        start_date = current_date;
        setMCalendar();
    } 
    
    public NextDateHelper(int dateInterval, String currentDate, String format){
        current_date = currentDate;
        start_date = current_date;
        dateRangeInterval = dateInterval;
        checkDatabaseFormat();
        displayFormat = new SimpleDateFormat();
        // The pattern letters in format are read as localized letters, unlike the plain pattern
        // used for the database format.
        displayFormat.applyLocalizedPattern(format);
        try {
            // currentDate is always parsed with the yyyy-MM-dd database pattern, whatever the
            // display format is; if parsing fails, the trace is printed and mDate is not set.
            mDate = databaseFormat.parse(current_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setMCalendar();
    }   

    /**
     * Creates the database format on first use; the constructors and the database getter call it
     * before formatting.
     */
    public void checkDatabaseFormat() {
        if(databaseFormat == null){
            databaseFormat = new SimpleDateFormat();
            databaseFormat.applyPattern("yyyy-MM-dd");
            
        }
    }

    /**
     * @param newDate Set the current Date for the Calendar.
     */
    public void setCalendarDate(Date newDate){
        // Moves only the calendar. mDate and start_date keep their values, so setMCalendar would
        // later return to the constructor's date.
        if(mCalendar == null){
            mCalendar = Calendar.getInstance();
        }
        mCalendar.setTime(newDate);
        Log.d("NextHelper", "new date in helperclase === " + databaseFormat.format(mCalendar.getTime()));
    }

    public void setInterval(int dateInterval) {
        dateRangeInterval = dateInterval;
    }
    
    /**
     * Lower bound for the next date; with null, adjustNextDate takes exactly one step.
     */
    public void setChangedDate(Date newDate){
        changedDate = newDate;
    }
    
    /**
     * Changes the day of month that later monthly steps aim for.
     */
    public void setStartDateString(String start){
        start_date = start;
    }
    
    /**
     * Advances the series before formatting, so every call returns a later date than the one
     * before.
     */
    public String setAndGetNextDateForDisplay(){
        adjustNextDate();
        return displayFormat.format(nextDate.getTime());
    }
    
    public String setAndGetNextDateForDatabase(){
        adjustNextDate();
        checkDatabaseFormat();
        return  databaseFormat.format(nextDate.getTime());
    }
    
    
    
    /**
     * Moves nextDate forward by the interval. If changedDate is set, the date keeps
     * advancing until nextDate is after changedDate.
     */
    public void adjustNextDate() {

        if (changedDate == null) {
            adjustNextDateHelperFunction();

        } else {
            // The do-while always takes at least one step and continues while nextDate is on or
            // before changedDate. Weekly from the 1st with changedDate on the 15th gives the 8th,
            // then the 15th (equal, so it loops again), then the 22nd.
            do {
                Log.d("NextHelper", "loop mDate == "+ databaseFormat.format(mDate) );
                Log.d("NextHelper", "loop  change date = "+ databaseFormat.format(changedDate));
                adjustNextDateHelperFunction();
                Log.d("NextHelper", "loop next date = "+ databaseFormat.format(nextDate));
            } while (nextDate.compareTo(changedDate) <= 0);
        }
    }


    /**
     * Any interval code not listed below falls back to a one-month step.
     */
    public void adjustNextDateHelperFunction() {
        Log.d("NextHelper", "getNextDate() interval " + dateRangeInterval);

        switch (dateRangeInterval) {
            case DateRange.WEEKLY: {
                Log.d("NextHelper", "weekly");
                getWeeklyNextDate(1);
                break;
            }
            case DateRange.BI_WEEKLY: {
                Log.d("NextHelper", "weekly 2");
                getWeeklyNextDate(2);
                break;
            }
            case DateRange.FOUR_WEEKS: {
                Log.d("NextHelper", "weekly 4");
                getWeeklyNextDate(4);
                break;
            }
            case DateRange.MONTHLY: {
                Log.d("NextHelper", "monthly");
                getMonthlyNextDate(1);
                break;
            }
            case DateRange.BI_MONTHLY: {
                Log.d("NextHelper", "bi monthly");
                getBiMonthlyNextDate();
                break;
            }
            case DateRange.TWO_MONTHS: {
                Log.d("NextHelper", "monthly 2");
                getMonthlyNextDate(2);
                break;
            }
            case DateRange.ANNUALLY: {
                Log.d("NextHelper", "yearly");
                getYearylyNextDate();
                break;
            }
            case DateRange.QUARTERLY: {
                Log.d("NextHelper", "monthly 3");
                getMonthlyNextDate(3);
                break;
            }
            case DateRange.BI_ANNUALLY: {
                Log.d("NextHelper", "monthly 6");
                getMonthlyNextDate(6);
                break;
            }

            default: {
                Log.d("NextHelper", "internval not set going back to monthly.");
                getMonthlyNextDate(1);
                break;
            }

        }

    }


    /**
     * Adds num whole weeks, so 2 (bi-weekly) moves 14 days and 4 moves 28 days.
     */
    public void getWeeklyNextDate(int num) {
        mCalendar.add(Calendar.WEEK_OF_YEAR, num);
        nextDate = mCalendar.getTime();
    }

    public void getMonthlyNextDate(int months) {
        try {
            Log.d("NextHelper", "start get monthly");
            // Calendar.add moves a day that does not exist in the new month back to that month's
            // last day; the block below restores the start day where the month allows it.
            mCalendar.add(Calendar.MONTH, months);
            Log.d("NextHelper", "before start_date_test ");
            if(start_date != null) {
                int startDay = getStartDay();
                Log.d("NextHelper", "MONTH TEST: " + startDay + " "+ mCalendar.get(Calendar.DATE) +" " + mCalendar.getActualMaximum(Calendar.DATE));
                
                // With start day 31: one month from the 31st of January lands on the 28th of
                // February (31 is above the maximum 28, so it stays the 28th), and the next step
                // lands on the 28th of March and is set back to the 31st.
                if(startDay > mCalendar.get(Calendar.DATE)){
                    if(startDay <= mCalendar.getActualMaximum(Calendar.DATE)){
                        mCalendar.set(Calendar.DATE, startDay);
                    } else {
                        mCalendar.set(Calendar.DATE, mCalendar.getActualMaximum(Calendar.DATE));
                    }
                }
            }
            Log.d("NextHelper", "after start-Date test");
            nextDate = mCalendar.getTime();
        } catch (Exception e) {
            Log.d("NextHelper", "Some error of some kind");
        }
    }

    /**
     * Day of month of start_date, parsed with the database pattern.
     */
    public int getStartDay() throws ParseException {
        Calendar start = Calendar.getInstance();
        start.setTime(databaseFormat.parse(start_date));

        return start.get(Calendar.DAY_OF_MONTH);
    }

    public void getYearylyNextDate() {
        // Calendar.add turns the 29th of February into the 28th in a year that has no leap day.
        mCalendar.add(Calendar.YEAR, 1);
        nextDate = mCalendar.getTime();
    }

    /**
     * The first block snaps to the 1st or the 15th. Days 2 to 14 snap to the 1st and days 16 and up
     * snap to the 15th. The second block then steps 1st to 15th, or 15th to the 1st of the next
     * month. Day 13 therefore becomes the 15th, and day 20 the 1st of the next month.
     */
    public void getBiMonthlyNextDate() {
        if (mCalendar.get(Calendar.DATE) > 15 && mCalendar.get(Calendar.DATE) != 1
                && mCalendar.get(Calendar.DATE) != 15) {

            mCalendar.set(Calendar.DATE, 15);

        } else if (mCalendar.get(Calendar.DATE) != 1 && mCalendar.get(Calendar.DATE) != 15) {
            mCalendar.set(Calendar.DATE, 1);
        }

        Log.d("NextHelper", "11");
        if (mCalendar.get(Calendar.DATE) == 1) {
            mCalendar.set(Calendar.DATE, 15);
            Log.d("NextHelper", "22");
        } else if (mCalendar.get(Calendar.DATE) == 15) {
            mCalendar.add(Calendar.MONTH, 1);
            mCalendar.set(Calendar.DATE, 1);
            Log.d("NextHelper", "33");
        }

        else if (mCalendar.get(Calendar.DATE) >= 15) {
            mCalendar.add(Calendar.MONTH, 1);
            mCalendar.set(Calendar.DATE, 1);
            Log.d("NextHelper", "44");
        } else {
            mCalendar.set(Calendar.DATE, 15);
            Log.d("NextHelper", "55");
        }

        nextDate = mCalendar.getTime();
    }
    
    /**
     * Resets the calendar to mDate, so calling it again restarts the series from the constructor's
     * date.
     */
    public void setMCalendar(){
        Log.d("NextHelper", "setting MCalendar() mDate == " + mDate );
        if(mCalendar == null){
            mCalendar = Calendar.getInstance();
        }
        mCalendar.setTime(mDate);
    }
}
