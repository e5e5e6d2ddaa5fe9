/*
 * Holds a start and end Calendar for a reporting period chosen by an interval flag (weekly,
 * multi-week, half-month, monthly, multi-month, annual or full range), moves that period and
 * formats it for display and for yyyy-MM-dd queries, and passes it between components as a
 * Parcelable. startDate and endDate stay null after the constructors that do not take dates, so
 * setInitialDateRange, or setIntervalThenResetDate, must build the period around today before
 * switchDateRange, adjustDateRange or any formatter runs. Every helper mutates the two shared
 * Calendars in place. DEFAULT_DAY, WEEK_OFFSET and DAILY_OFFSET decide where weekly and monthly
 * periods are anchored.
 */
package com.norlarix.myapps.droidwallet.helpers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateRange implements Parcelable {
	/**
	 * Day on which a month of 30 or more days is split into two halves, 1-15 and 16-end;
	 * BI_MONTH_SHORT does the same for February, 1-14 and 15-end.
	 */
	private final int BI_MONTH = 15;
	private final int BI_MONTH_SHORT = 14;
	/**
	 * Flag values are not in dropdown order, for example ANNUALLY is 7 and QUARTERLY is 8, so
	 * getIntervalFlag and getIntervalPosition translate between the two.
	 */
	public static final int WEEKLY	= 1;
	public static final int BI_WEEKLY = 2;
	public static final int FOUR_WEEKS = 3;
	public static final int MONTHLY	= 4;
	public static final int BI_MONTHLY = 5;
	public static final int TWO_MONTHS = 6;
	public static final int QUARTERLY = 8;
	public static final int BI_ANNUALLY	= 9;
	public static final int ANNUALLY = 7;
	public static final int FULL_RANGE = 10;
	
	/**
	 * Selects the branch in every switch below; FULL_RANGE leaves the dates untouched.
	 */
	private int INTERVAL_FLAG = WEEKLY;
	
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * A Calendar.DAY_OF_WEEK value from SUNDAY (1) to SATURDAY (7) on which weekly periods begin;
	 * getCalendarDay returns -1 for an unmapped index and that value is stored as is.
	 */
	private int DEFAULT_DAY;
	/**
	 * Day of the month on which a monthly period begins; 1 means plain calendar months.
	 */
	private int DAILY_OFFSET = 1;
	/**
	 * Number of weeks the setWeekly anchor is shifted, which picks which phase of a two- or
	 * four-week cycle is current.
	 */
	private int WEEK_OFFSET;
	
	private String dateFormatPattern = "MM/dd/yyyy"; 
	
	/**
	 * Leaves startDate and endDate null until a range is built.
	 */
	public DateRange(Context context, int defaultDay) {
		DAILY_OFFSET = 1;
		setDefaultDayOfWeek(defaultDay); 
		WEEK_OFFSET = 0;
	}
	public DateRange(Context context, Calendar start, Calendar end, int intervalFlag, int defaultDay) {
		this(context, defaultDay);
		// Clones are taken so the in-place set and add calls below never change the caller's
		// Calendars.
		startDate = (Calendar)start.clone();
		endDate = (Calendar)end.clone();
		INTERVAL_FLAG = intervalFlag;
	}
	/**
	 * Reads fields in the same order writeToParcel writes them. dateFormatPattern is not in the
	 * parcel, so it falls back to MM/dd/yyyy.
	 */
	public DateRange(Parcel in) {
		startDate = (Calendar)in.readSerializable();
		endDate = (Calendar)in.readSerializable();
		INTERVAL_FLAG = in.readInt();
		DEFAULT_DAY = in.readInt();
		WEEK_OFFSET = in.readInt();
		DAILY_OFFSET = in.readInt();
	}
	public DateRange(GlobalSettings settings) {
		setFromGlobalSettings(settings);
	}
	public DateRange(Context context){
		this(context, Calendar.SUNDAY);
	}
	
	/**
	 * defaultDayOfWeek is a dropdown index and is turned into a Calendar day through
	 * getCalendarDay.
	 */
	void setFromGlobalSettings(GlobalSettings settings){
		INTERVAL_FLAG = settings.defaultTimeRange;
		DAILY_OFFSET = settings.defaultDayOffsetForMonthly;
		WEEK_OFFSET = settings.defaultWeeklyOffset;
		DEFAULT_DAY = getCalendarDay(settings.defaultDayOfWeek);
		dateFormatPattern = settings.datePattern;
	}
	
	// returns true if any of the offsets or the default day changed
	public boolean updateDisplaySettings(GlobalSettings settings){
		boolean changed = false;
		if(DAILY_OFFSET != settings.defaultDayOffsetForMonthly){
			DAILY_OFFSET = settings.defaultDayOffsetForMonthly;
			changed = true;
		}
		if(WEEK_OFFSET != settings.defaultWeeklyOffset){
			WEEK_OFFSET = settings.defaultWeeklyOffset;
			changed = true;
		}
		if(DEFAULT_DAY != getCalendarDay(settings.defaultDayOfWeek)){
			DEFAULT_DAY = getCalendarDay(settings.defaultDayOfWeek);
			changed = true;
		}
		// The date pattern is always replaced, but a pattern change alone still returns false.
		dateFormatPattern = settings.datePattern;
		return changed;
	}
	
	public void setOffSets(int dayOffset, int weekOffSet){
		DAILY_OFFSET = dayOffset;
		WEEK_OFFSET = weekOffSet;
	}
	
	/**
	 * Sets the flag and then rebuilds the range around today; from is only logged.
	 */
	public void setIntervalThenResetDate(int intervalType, String from){
		this.INTERVAL_FLAG = intervalType;
		setInitialDateRange("set and reset " + from);
	}
	
	public void setIntervalType(int intervalType, boolean doReset, String from){
		Log.d("DW", "setIntervalType - " + intervalType + " full == " + doReset + " " + from );
		// Read before the flag is overwritten, because leaving an annual range must rebuild from
		// today rather than re-snap the stored year.
		boolean annualStart = INTERVAL_FLAG == ANNUALLY;
		INTERVAL_FLAG = intervalType;
		// FULL_RANGE keeps the stored dates so that switching back can re-snap from them.
		if(intervalType == FULL_RANGE){
			return;
		}
		// NOTE if its annual still need to reset...
		if(!annualStart && !doReset){
			switchDateRange();
		}else{
			setInitialDateRange(from);
		}
	}
	public void setDefaultDayOfWeek(int dayOfWeek){
		DEFAULT_DAY = dayOfWeek;	
	}
	
	/**
	 * Builds the period that contains now. For the weekly kinds, when DEFAULT_DAY falls later in
	 * the week than today (today Wednesday 4, default Friday 6) the start is set to that coming
	 * day and then moved back a week, so it never lies after today; setWeekly then aligns it to
	 * the cycle.
	 */
	public void setInitialDateRange(String from){
		Log.d("DW", "intital date range: " + INTERVAL_FLAG + " from: " + from);
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();
		switch(INTERVAL_FLAG){
		case WEEKLY:
			Log.d("DW", "weekly... " + DEFAULT_DAY);
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
			}else{
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			}
			setWeekly(1);
			break;
		case BI_WEEKLY:
			Log.d("DW", " 2 weekly...");
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
			}else{
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			}
			setWeekly(2);
			break;
		case FOUR_WEEKS:
			Log.d("DW", "4 weekly...");
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
			}else{
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			}
			setWeekly(4);
			break;
		case MONTHLY:
			// Starts as the whole calendar month; checkForDayOffset then moves both ends when
			// DAILY_OFFSET is not 1.
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			endDate.setTime(startDate.getTime());
			endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			checkForDayOffset();
			// Before this month's offset day, today still belongs to the range begun last month.
			if(startDate.after(Calendar.getInstance()))
				adjustMonthlyDayOffset(-1);
			break;
		case TWO_MONTHS:
			Log.d("DW", "two nmonth...");
			switchToMonthly(2);
			break;
		case BI_MONTHLY:
			Log.d("DW", "bi month...");
			setBiMonthly();
			break;
		case QUARTERLY:
			Log.d("DW", "three motn...");
			switchToMonthly(3);
			break;
		case BI_ANNUALLY:
			Log.d("DW", "siz month...");
			switchToMonthly(6);
			break;
		case ANNUALLY:
			Log.d("DW", "year...");
			setAnnual();
			break;
		case FULL_RANGE:
			break;
		default:
			break;
		}
	}
	
	/**
	 * Like setInitialDateRange but works from the stored startDate and endDate instead of today,
	 * so a change of interval keeps the period near the one being viewed.
	 */
	void switchDateRange(){
		switch(INTERVAL_FLAG){
		case WEEKLY:
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
			}
			startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			setWeekly(1);
			break;
		case BI_WEEKLY:
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				// set to the default then decrement
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
			}else{
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			}
			setWeekly(2);
			break;
		case FOUR_WEEKS:
			if(DEFAULT_DAY > startDate.get(Calendar.DAY_OF_WEEK)){
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
				startDate.add(Calendar.WEEK_OF_YEAR, -1);

			}else{
				startDate.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
			}
			setWeekly(4);
			break;
		case MONTHLY:
			switchToMonthly(1);
			checkForDayOffset();
			break;
		case TWO_MONTHS:
			switchToMonthly(2);
			break;
		case BI_MONTHLY:
			setBiMonthly();
			break;
		case QUARTERLY:
			switchToMonthly(3);
			break;
		case BI_ANNUALLY:
			switchToMonthly(6);
			break;
		case ANNUALLY:
			setAnnual();
			break;
		case FULL_RANGE:
			break;
		default:
			break;
		}
	}
	
	/**
	 * Aligns startDate to an i-week cycle, with i being 1, 2 or 4. The anchor is a fixed date far
	 * in the past (year field 0, January 1), moved to DEFAULT_DAY and shifted by WEEK_OFFSET
	 * weeks. The start is moved back by the number of weeks since the anchor, modulo i. With i = 2
	 * and 11 weeks, (-11) % 2 is -1 and the start goes back one week; with 10 weeks it stays.
	 */
	private void setWeekly(int i){
		Calendar anchor = Calendar.getInstance();
		anchor.set(0, 0, 1);
		// this needs to match the static adjusted weekdays, just add the right number of weeks
		anchor.set(Calendar.DAY_OF_WEEK, DEFAULT_DAY);
		anchor.add(Calendar.WEEK_OF_YEAR, WEEK_OFFSET);
		// A week is 604,800,000 ms, which still fits in an int. Both dates fall on DEFAULT_DAY, but
		// their times of day and UTC offsets differ, so the count is rounded to whole weeks.
		int weeksSinceEpoch = (int)Math.round((startDate.getTimeInMillis() - anchor.getTimeInMillis()) / (double)(1000 * 60 * 60 * 24 * 7));
		// move the start date back to the nearest iteration of the default period
		// modulus is 1, 2 or four depending how many weeks in a period
		startDate.add(Calendar.WEEK_OF_YEAR, (weeksSinceEpoch * -1) % i);
		// The end is the day before the next cycle starts: a start of Sunday Mar 3 with i = 2
		// gives Mar 17 minus one day, so Saturday Mar 16.
		endDate.setTime(startDate.getTime());
		endDate.add(Calendar.WEEK_OF_YEAR, i);
		endDate.add(Calendar.DAY_OF_MONTH, -1);
	}
	
	/**
	 * Snaps both ends to whole months. If they are in different months, the start's month is kept
	 * when the start sits farther from its month's first day than the end sits from its month's
	 * last day; otherwise the end's month is kept. For example, start Mar 25 and end Apr 7 give 24
	 * against 23, so the range becomes Mar 1 - Mar 31.
	 */
	private void switchToMonthly(int interval){
		// start date and end date now exsist
		Log.d("DateRange", "switch mothly interval ===== " + interval);
		int diff = startDate.get(Calendar.DAY_OF_MONTH) - startDate.getActualMinimum(Calendar.DAY_OF_MONTH);
		int e_diff = endDate.get(Calendar.DAY_OF_MONTH) - endDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		// want to keep the start date, if this has been adjusted
		if(startDate.get(Calendar.MONTH) != endDate.get(Calendar.MONTH)){
			if(Math.abs(diff) > Math.abs(e_diff)){
				Log.d("DateRange", "use end date");
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}else{
				Log.d("DateRange", "use start date");
				startDate.setTime(endDate.getTime());
				startDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMinimum(Calendar.DAY_OF_MONTH));
			}
		}
		if(interval > 1){
			// MONTH is zero-based, so this moves the start back to a month index that is a
			// multiple of interval. Quarterly from May (4): 4 % 3 = 1 gives April, and the end
			// becomes the last day of June.
			int remainder = startDate.get(Calendar.MONTH) % interval;
			Log.d("DateRange", "remainder == " + remainder);
			if(remainder != 0){
				// going the opposite way...
				startDate.add(Calendar.MONTH, remainder * -1);
			}
			endDate.setTime(startDate.getTime());
			endDate.add(Calendar.MONTH, interval - 1);
			endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		Log.d("DateRange", "after the function s - e months == " + startDate.get(Calendar.MONTH) + " " + endDate.get(Calendar.MONTH));
	}
	
	/**
	 * An offset of zero or less is forced to 1. An offset beyond the month's length is clamped to
	 * its last day. The range then runs to the day before next month's start, clamped the same way:
	 * start Mar 15, end Apr 14; with an offset of 31, start Feb 29, end Mar 30.
	 */
	private void checkForDayOffset(){
		if(DAILY_OFFSET <= 0){
			DAILY_OFFSET = 1;
		}
		if(DAILY_OFFSET != 1){
			int max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(DAILY_OFFSET < (max)){
				startDate.set(Calendar.DAY_OF_MONTH, DAILY_OFFSET);
			}else{
				startDate.set(Calendar.DAY_OF_MONTH, max);
			}
			setEndBeforeNextOffsetStart();
		}
	}

	/** Ends the range the day before next month's offset day, clamped to that month's length. */
	private void setEndBeforeNextOffsetStart(){
		endDate.setTime(startDate.getTime());
		endDate.set(Calendar.DAY_OF_MONTH, 1);
		endDate.add(Calendar.MONTH, 1); 
		endDate.set(Calendar.DAY_OF_MONTH, Math.min(DAILY_OFFSET, endDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
		endDate.add(Calendar.DAY_OF_MONTH, -1);
	}
	
	/**
	 * Picks the half of the start's month that contains the start day. In a 29-day February, Feb
	 * 20 gives Feb 15 - Feb 29; in March, Mar 10 gives Mar 1 - Mar 15.
	 */
	private void setBiMonthly(){
		int day = startDate.get(Calendar.DAY_OF_MONTH);
		if(startDate.getActualMaximum(Calendar.DAY_OF_MONTH) >= 30){
			if(day <= BI_MONTH){
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, BI_MONTH);
			}else{
				startDate.set(Calendar.DAY_OF_MONTH, BI_MONTH + 1);
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		}else{
			if(day <= BI_MONTH_SHORT){
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, BI_MONTH_SHORT);
			}else{
				startDate.set(Calendar.DAY_OF_MONTH, BI_MONTH_SHORT + 1);
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		}
	}
	
	/**
	 * Stretches to Jan 1 - Dec 31, with each end keeping its own year field.
	 */
	void setAnnual(){
		startDate.set(Calendar.MONTH, 0);
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		endDate.set(Calendar.MONTH, 11);
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Moves the range by i whole periods, forward when i is positive. Monthly ranges with a day
	 * offset go through adjustMonthlyDayOffset so the offset is re-applied in each month. Unknown
	 * flags change nothing.
	 */
	public void adjustDateRange(int i){
		switch(INTERVAL_FLAG){
		case WEEKLY:
			adjustWeekly(i, 1);
			break;
		case BI_WEEKLY:
			adjustWeekly(i, 2);
			break;
		case FOUR_WEEKS:	
			adjustWeekly(i, 4);
			break;
		case MONTHLY:
			if(DAILY_OFFSET == 1){
				adjustMonthly(i, 1);
			}else{
				adjustMonthlyDayOffset(i);
			}
			break;
		case TWO_MONTHS:
			adjustMonthly(i, 2);
			break;
		case BI_MONTHLY:
			adjustBiMonthly(i);
			break;
		case QUARTERLY:
			adjustMonthly(i, 3);
			break;
		case BI_ANNUALLY:
			adjustMonthly(i, 6);
			break;
		case ANNUALLY:
			adjustAnnual(i);
			break;
		case FULL_RANGE:
			break;
		}
	}
	
	/**
	 * Both ends move by the same number of weeks, so the length of the period is kept.
	 */
	void adjustWeekly(int i, int interval){
		startDate.add(Calendar.WEEK_OF_YEAR, i * interval);
		endDate.add(Calendar.WEEK_OF_YEAR, i * interval);
	}
	
	/**
	 * Going to the first of the month before adding months means the day cannot spill or clamp
	 * during the add; the offset is then re-applied and clamped. Start Jan 31 with offset 31 and i
	 * = 1 gives Feb 1, then Feb 28, and the end becomes Mar 30.
	 */
	void adjustMonthlyDayOffset(int i){
		startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
		startDate.add(Calendar.MONTH, i);
		int day_max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(DAILY_OFFSET < day_max){
			startDate.set(Calendar.DAY_OF_MONTH, DAILY_OFFSET);
		}else{
			startDate.set(Calendar.DAY_OF_MONTH, day_max);
		}
		setEndBeforeNextOffsetStart();
	}
	
	/**
	 * Add clamps the day, so the end is pushed back to the last day of its new month: Feb 29 plus
	 * one month gives Mar 29 and then Mar 31.
	 */
	void adjustMonthly(int i, int intervals){
		startDate.add(Calendar.MONTH, i * intervals);
		endDate.add(Calendar.MONTH, i * intervals);
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Toggles between month halves by one step whatever the size of i; zero counts as backward.
	 * Forward from the first half gives the second half of the same month; forward from the second
	 * half gives the first half of the next month. Backward goes the opposite way.
	 */
	void adjustBiMonthly(int i){
		if(i > 0){
			if(startDate.get(Calendar.DAY_OF_MONTH) == 1){
				
				// go to the middle of the actual month
				int midMonth = getCurrentStartDateMonthsTotalDays() < 30 ? BI_MONTH_SHORT : BI_MONTH;
				startDate.set(Calendar.DAY_OF_MONTH, midMonth + 1);
				// bi monthly must end at the end of the month
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				
			}else{
				
				// go to the first half of the next month
				startDate.add(Calendar.MONTH, 1);
				int midMonth = getCurrentStartDateMonthsTotalDays() < 30 ? BI_MONTH_SHORT : BI_MONTH;
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, midMonth);
			}
		}else{
			if(startDate.get(Calendar.DAY_OF_MONTH) == 1){
				
				// Stepping back from a first half lands in the previous month's second half, whose
				// split day depends on that month's length.
				startDate.add(Calendar.MONTH, -1);
				int midMonth = getCurrentStartDateMonthsTotalDays() < 30 ? BI_MONTH_SHORT : BI_MONTH;
				startDate.set(Calendar.DAY_OF_MONTH, midMonth + 1);
				
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}else{
				
				// go back to the start date and then the first part of the month
				int midMonth = getCurrentStartDateMonthsTotalDays() < 30 ? BI_MONTH_SHORT : BI_MONTH;
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				
				endDate.setTime(startDate.getTime());
				endDate.set(Calendar.DAY_OF_MONTH, midMonth);
			}
		}
	}
	
	void adjustAnnual(int i){
		startDate.add(Calendar.YEAR, i);
		endDate.add(Calendar.YEAR, i);
	}
	
	/**
	 * Turns each of the four supported long patterns into its two-digit-year form; any other
	 * pattern gives an empty string.
	 */
	String getShorterDatePattern(){
		if(dateFormatPattern.equals("MM/dd/yyyy")){
			return "MM/dd/yy";
		}else if(dateFormatPattern.equals("dd/MM/yyyy")){
			return "dd/MM/yy";
		}else if(dateFormatPattern.equals("yyyy/MM/dd")){
			return "yy/MM/dd";
		}else if(dateFormatPattern.equals("yyyy/dd/MM")){
			return "yy/dd/MM";
		}
		return "";
	}
	
	/** Short display of the current range: start - end in the short date pattern,
	 * the month name and year for plain monthly ranges and the year for annual ones.
	 * @return the formatted range
	 */
	public String displayShorterDateRange(){
		// A new formatter is built for each call, using the default locale.
		SimpleDateFormat displayDateFormat = new SimpleDateFormat();
		displayDateFormat.applyPattern(getShorterDatePattern());
		switch(INTERVAL_FLAG){
		case WEEKLY:
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());	
		case BI_WEEKLY:
			// same as above
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case FOUR_WEEKS:
			// same as above, regardless of months etc
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case MONTHLY:
			// month - year!
			Log.d("DateRange", "display shorter date range.");
			// Offset 1 means a plain calendar month, so the month name and year are shown instead
			// of two dates.
			if(DAILY_OFFSET == 1){
				Log.d("DateRange", "day offset == 1");
				SimpleDateFormat formatter = new SimpleDateFormat();
				formatter.applyPattern("MMMM - yyyy");
				return formatter.format(startDate.getTime());
			}else{
				return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
			}
		case BI_MONTHLY:
			// same as above
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case TWO_MONTHS:
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case QUARTERLY:
			// same as above
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case BI_ANNUALLY:
			// same as above
			return displayDateFormat.format(startDate.getTime()) + " - " + displayDateFormat.format(endDate.getTime());
		case ANNUALLY:
			// yyyy -- could be any month
			displayDateFormat.applyPattern("yyyy");
			return displayDateFormat.format(startDate.getTime());
		case FULL_RANGE:
			return "All Time.";
		default:
			Log.d("DateRange", "why here.");
			break;
		}
		return "";
	}
	
	/**
	 * labels must hold at least 10 labels in dropdown-position order. Unmapped flags give "Not
	 * Specified".
	 */
	public static String getIntervalString(String[] labels, int intervalFlag){
		if(getIntervalPosition(intervalFlag) < 0){
			return "Not Specified";
		}else{
			return labels[getIntervalPosition(intervalFlag)];		
		}
	}
	
	/**
	 * Length of the start's month, used to choose the 14 or 15 split for half-month ranges.
	 */
	int getCurrentStartDateMonthsTotalDays(){
		
		return startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	public void applyDatePattern(String pattern){
		dateFormatPattern = pattern;
	}
	
	/**
	 * Uses the user's display pattern, unlike the yyyy-MM-dd methods below.
	 */
	public String getStartDateString(){
		SimpleDateFormat displayDateFormat = new SimpleDateFormat();
		displayDateFormat.applyPattern(dateFormatPattern);
		return displayDateFormat.format(startDate.getTime());
	}
	
	public String getEndDateString(){
		SimpleDateFormat displayDateFormat = new SimpleDateFormat();
		displayDateFormat.applyPattern(dateFormatPattern);
		return displayDateFormat.format(endDate.getTime());
	}
	
	/**
	 * Fixed yyyy-MM-dd whatever the display pattern is; strings in this form sort in date order.
	 */
	public String getStartDateforDBString(){
		SimpleDateFormat displayDateFormat = new SimpleDateFormat();
		displayDateFormat.applyPattern("yyyy-MM-dd");
		return displayDateFormat.format(startDate.getTime());
	}
	
	public String getEndDateforDBString(){
		SimpleDateFormat displayDateFormat = new SimpleDateFormat();
		displayDateFormat.applyPattern("yyyy-MM-dd");
		return displayDateFormat.format(endDate.getTime());
	}
	
	public int getIntervalType(){
		return INTERVAL_FLAG;
	}
	
	/**
	 * Returns the live field, not a copy, so changes made by the caller move the range itself.
	 */
	public Calendar getStartCalendarDate(){
		return startDate;
	}
	
	public Calendar getEndCalendarDate(){
		return endDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes in the order the Parcel constructor reads; the two Calendars go in as Serializable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(startDate);
		dest.writeSerializable(endDate);
		dest.writeInt(INTERVAL_FLAG);
		dest.writeInt(DEFAULT_DAY);
		dest.writeInt(WEEK_OFFSET);
		dest.writeInt(DAILY_OFFSET);
	}
	
	/**
	 * Android's Parcelable contract needs this static CREATOR to rebuild instances through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<DateRange> CREATOR
    = new Parcelable.Creator<DateRange>() {
        public DateRange createFromParcel(Parcel in) {
            return new DateRange(in);
        }

        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };
	
    
    // UTILITY METHODS
    
    // maps DayofWeek dropdown to days of the week calendar values
    public static int getCalendarDay(int i){
		// Dropdown index 0 to 6 maps to SUNDAY through SATURDAY; any other index gives -1.
		switch(i){
	    case 0:
	    	return Calendar.SUNDAY;
	    case 1:
	    	return Calendar.MONDAY;
	    case 2:
	    	return Calendar.TUESDAY;
	    case 3:
	    	return Calendar.WEDNESDAY;
	    case 4:
	    	return Calendar.THURSDAY;
	    case 5:
	    	return Calendar.FRIDAY;
	    case 6:
	    	return Calendar.SATURDAY;
	    }
		return -1;
	}
    
    /**
     * Dropdown position to flag; position 3 is half-month and 4 is monthly. Positions outside 0 to
     * 9 give -1.
     */
    public static int getIntervalFlag(int i){
		switch(i){
		case 0:
			return DateRange.WEEKLY;
		case 1:
			return DateRange.BI_WEEKLY;
		case 2:
			return DateRange.FOUR_WEEKS;
		case 3:
			return DateRange.BI_MONTHLY;
		case 4:
			return DateRange.MONTHLY;
		case 5:
			return DateRange.TWO_MONTHS;
		case 6:
			return DateRange.QUARTERLY;
		case 7:
			return DateRange.BI_ANNUALLY;
		case 8:
			return DateRange.ANNUALLY;
		case 9:
			return DateRange.FULL_RANGE;
		}
		return -1;
	}

    /**
     * Inverse of getIntervalFlag: each of the ten flags maps back to its dropdown position, and
     * unknown flags give -1, which getIntervalString reports as not specified.
     */
    public static int getIntervalPosition(int i){
		switch(i){	
		case DateRange.WEEKLY:
			return 0;
		case DateRange.BI_WEEKLY:
			return 1;
		case DateRange.FOUR_WEEKS:
			return 2;
		case DateRange.BI_MONTHLY:
			return 3;
		case DateRange.QUARTERLY:
			return 6;
		case DateRange.MONTHLY:
			return 4;
		case DateRange.TWO_MONTHS:
			return 5;
		case DateRange.BI_ANNUALLY:
			return 7;
		case DateRange.ANNUALLY:
			return 8;
		case DateRange.FULL_RANGE:
			return 9;
		}
		return -1;
	}
}
