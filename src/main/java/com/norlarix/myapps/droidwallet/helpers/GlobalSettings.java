/*
 * Holds the app-wide display, date-range and interstitial ad settings read from the default
 * SharedPreferences, and carries them between components as a Parcelable. The Context constructor
 * seeds defaults and then calls updateGlobalSettings, which overwrites each preference-backed
 * field. The Parcel constructor instead restores the fields written by writeToParcel, in the same
 * order. The ad counter and its ceiling are written back to preferences whenever addToTheAdCounter
 * or setNewCounterCeiling changes them, so the next reload sees them.
 */
package com.norlarix.myapps.droidwallet.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Random;

public class GlobalSettings implements Parcelable {

	/**
	 * dayOffsetChanged is set only by checkIfDayOffSetChanged, so after a reload it tells whether
	 * the monthly offset moved.
	 */
	public boolean isLinked = false, revertToCurrent, dayOffsetChanged = false;
	public int themeSelection, defaultDayOffsetForMonthly = 1,
	defaultTimeRange, defaultCurrencyCode, defaultWeeklyOffset, defaultDayOfWeek;
	public String datePattern;
	public int datePickerSetting, interstitial_next_showing = 0,
			interstitial_counter = 1;
	/**
	 * With MIN and MAX both 2, every newly drawn ceiling is 2; INTERSTITIAL_DEFAULT (3) is only
	 * the fallback used when no ceiling has been stored yet.
	 */
	public final int INTERSTITIAL_COUNT_MIN = 2, INTERSTITIAL_COUNT_MAX = 2, INTERSTITIAL_DEFAULT = 3;
	public boolean resetToSummaryList;
	
	public GlobalSettings(Context context){
		defaultTimeRange = DateRange.getIntervalFlag(4);
		datePattern = "MM/dd/yyyy";
		updateGlobalSettings(context);
	}
	
	/**
	 * @return true if the style is "oldschool", false otherwise
	 */
	public boolean isOldSchool(){
		return themeSelection == 2;
	}
	
	/**
	 * Reloads all settings from the default shared preferences.
	 * @param context
	 */
	public void updateGlobalSettings(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		themeSelection = settings.getInt("defaultTheme", 1);
		// Stored themes above 2 are reset to 1; for example, a stored 3 loads as 1.
		if(themeSelection > 2)
			themeSelection = 1;
		isLinked = settings.getBoolean("linkedDateRange", false);
		resetToSummaryList = settings.getBoolean("dateAdjustmentReset", false);
		
		// The range is stored as a string, so it is parsed and then mapped through
		// DateRange.getIntervalFlag; a non-numeric value makes parseInt throw
		// NumberFormatException.
		defaultTimeRange = Integer.parseInt(settings.getString("defaultTimeRange", "4"));
		Log.d("DW", "IN SETTINGS date before int flag == " + defaultTimeRange);
		defaultTimeRange = DateRange.getIntervalFlag((defaultTimeRange));
		Log.d("DW", "IN SETTINGS date after int flag == " + defaultTimeRange);
		
		datePattern = settings.getString("defaultDateDisplay", "MM/dd/yyyy");
		defaultCurrencyCode = settings.getInt("defaultCurrencyCode", 0);
		revertToCurrent = settings.getBoolean("pref_reverttocurrent", false);
		defaultWeeklyOffset = Integer.parseInt(settings.getString("defaultWeekOffset", "0"));
		defaultDayOfWeek = Integer.parseInt(settings.getString("defaultDayWeek", "0"));
		interstitial_counter = settings.getInt("ad_counter", 1);
		interstitial_next_showing = settings.getInt("ad_next_showing",  INTERSTITIAL_DEFAULT);
		datePickerSetting = settings.getInt("date_pick_options", 2);
		// The stored offset is shifted up by one. The default "0" becomes 1, which equals the
		// field's initial 1, so a freshly built object with no stored offset reports
		// dayOffsetChanged false. On a later reload, a different stored value flips it to true.
		checkIfDayOffSetChanged(Integer.parseInt(settings.getString("defaultDayOffset", "0")) + 1);
		
		Log.d("DW", "Done setting global settings.");
	}
	
	public void addToTheAdCounter(Context context, boolean resetCounter){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d("DW", "DOING THE ADD TO COUNTTER TEST.... " + resetCounter);
		// A reset restarts the count at 1 and draws and persists a new ceiling; otherwise the
		// count only increases by one.
		if(resetCounter){
			interstitial_counter = 1;
			setNewCounterCeiling(context);
		} else {
			interstitial_counter++;
		}
		Log.d("DW", "counter is at : " + interstitial_counter + " " + interstitial_next_showing);
		// commit writes synchronously, so the stored counter matches the field before this method
		// returns.
		settings.edit().putInt("ad_counter", interstitial_counter).commit();
	}
	
	public void setNewCounterCeiling(Context context){
		Random rdm = new Random();
		// Generates a random integer between MIN and MAX counts
		interstitial_next_showing = rdm.nextInt((INTERSTITIAL_COUNT_MAX - INTERSTITIAL_COUNT_MIN) + 1) + INTERSTITIAL_COUNT_MIN; 
		Log.d("DW", "new counter ===== " + interstitial_next_showing);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ad_next_showing", interstitial_next_showing).commit();
	}
	
	/**
	 * If the current default day offset for the monthly interval is not equal
	 * to the passed int, then the offset is updated and the boolean dayOffsetChanged
	 * becomes true, which implies that we have to redo our intervals.
	 * @param dayOffset
	 */
	public void checkIfDayOffSetChanged(int dayOffset){
		if(defaultDayOffsetForMonthly == dayOffset) {
			dayOffsetChanged = false;
		} else {
			defaultDayOffsetForMonthly = dayOffset;
			dayOffsetChanged = true;
		}
	}
	
	public static boolean getIsFullPurchase(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("full_purchase", false);
	}
	
	/**
	 * Should be called only sparingly when the settings variable is not available, 
	 * otherwise use isOldSchool() in the settings class
	 * @param context
	 * @return
	 */
	public static boolean isThemeOldSchool(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("defaultTheme", 1) == 2;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value. This constructor reads no preferences.
	 */
	public GlobalSettings(Parcel s){
		isLinked = s.readInt() == 1; 
		themeSelection = s.readInt();
		defaultTimeRange = s.readInt();
     	datePattern = s.readString();
     	defaultCurrencyCode = s.readInt();
     	revertToCurrent = s.readInt() == 1;
     	defaultWeeklyOffset = s.readInt();
     	defaultDayOfWeek = s.readInt();
     	defaultDayOffsetForMonthly = s.readInt();
     	dayOffsetChanged = s.readInt() == 1;
    	interstitial_next_showing = s.readInt();
    	interstitial_counter= s.readInt();
     	datePickerSetting = s.readInt();
     	resetToSummaryList = s.readInt() == 1;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isLinked ? 1 : 0);
		dest.writeInt(themeSelection);
		dest.writeInt(defaultTimeRange);
		dest.writeString(datePattern);
		dest.writeInt(defaultCurrencyCode);
		dest.writeInt(revertToCurrent ? 1 : 0);
		dest.writeInt(defaultWeeklyOffset);
		dest.writeInt(defaultDayOfWeek);
		dest.writeInt(defaultDayOffsetForMonthly);
		dest.writeInt(dayOffsetChanged ? 1 : 0);
		dest.writeInt(interstitial_next_showing);
   		dest.writeInt(interstitial_counter);
   		dest.writeInt(datePickerSetting);
   		dest.writeInt(resetToSummaryList ? 1 : 0);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<GlobalSettings> CREATOR
     = new Parcelable.Creator<GlobalSettings>() {
       public GlobalSettings createFromParcel(Parcel in) {
           return new GlobalSettings(in);
       }

       public GlobalSettings[] newArray(int size) {
           return new GlobalSettings[size];
       }
    };

}
