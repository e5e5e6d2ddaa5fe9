/*
 * Extends a transaction with the details of a recurring entry: the next scheduled date, a possibly
 * changed date, its active flag, category name and interval type. The cursor constructor fills
 * these from one database row and looks up the category name through the helper. The Parcel path
 * writes only the base transaction fields and the active flag.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.text.ParseException;

public class RecurringTransaction extends Transaction {
    public String nextDate;
    public boolean differentDates;
    public boolean isActive;
    public String categoryName;
    public int intervalForDateRange;

    public RecurringTransaction(int transactionFlag, Cursor cursor, MoneyDbAdapter mDatabaseHelper) {
        super(transactionFlag);
        if (cursor != null) {

                transactionId = cursor.getLong(cursor.getColumnIndex("_id"));
                amount = cursor.getDouble(cursor.getColumnIndex("t_amount"));
                amountString = StaticMethods.currencyFormat.format(amount);
                dateForDatabase = cursor.getString(cursor.getColumnIndex("changed_next_date"));
                nextDate = cursor.getString(cursor.getColumnIndex("next_date_add"));
                // The two column strings are compared as text, and differentDates is true whenever
                // they differ.
                differentDates = !nextDate.equals(dateForDatabase);
                try {
                    // On a parse failure, the stack trace is printed and dateToDisplay keeps
                    // whatever value it had.
                    dateToDisplay = StaticMethods.outDate.format(StaticMethods.inDate.parse(dateForDatabase));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                comment = cursor.getString(cursor.getColumnIndex("t_comment"));
                categoryColor = cursor.getInt(cursor.getColumnIndex("color_id"));
                categoryId = cursor.getInt(cursor.getColumnIndex("t_type"));

                // Only a stored 1 counts as active; 0 or any other value gives false.
                isActive = cursor.getInt(cursor.
                        getColumnIndexOrThrow("is_active")) == 1;

                categoryName = mDatabaseHelper.getTypeName(categoryId, transactionFlag);
                intervalForDateRange = cursor.getInt(cursor.getColumnIndexOrThrow("interval_type"));

        }
    }

    /**
     * Recomputes the flag after dateForDatabase or nextDate is reassigned; nextDate must not be
     * null here.
     */
    public void checkDifferentDates() {
        differentDates = !nextDate.equals(dateForDatabase);
    }

    public RecurringTransaction(Parcel in){
        super(in);
        // isActive is read after super(in) has consumed the base fields, matching writeToParcel,
        // which writes it last.
        isActive = in.readInt() == 1;
    }

    public static final Parcelable.Creator<RecurringTransaction> CREATOR = new Parcelable.Creator<RecurringTransaction>() {
        @Override
        public RecurringTransaction createFromParcel(Parcel in) {
            return new RecurringTransaction(in);
        }

        @Override
        public RecurringTransaction[] newArray(int size) {
            return new RecurringTransaction[size];
        }
    };

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //write everything to parcel here. Order is important
        dest.writeInt(transactionFlag);
        dest.writeLong(transactionId);
        dest.writeLong(categoryId);
        dest.writeDouble(amount);
        dest.writeString(amountString);
        dest.writeString(dateToDisplay);
        dest.writeString(dateForDatabase);
        dest.writeString(comment);
        dest.writeInt(categoryColor);
        dest.writeInt(isActive ? 1 : 0);

    }
}
