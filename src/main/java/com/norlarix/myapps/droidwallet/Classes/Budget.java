/*
 * Holds one budget row: its limit, how much was spent in a date range, what remains, and display
 * fields. The cursor constructor reads a row and queries spending through the database helper. The
 * Parcel constructor and writeToParcel carry all nine fields between components in one fixed
 * order.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.helpers.DateRange;

public class Budget implements Parcelable {
    public long intervalId;
    public String name;
    public String category;
    public long categoryId;
    public double total;
    public double spent;
    public double toSpend;
    public int color;
    public long id;

    /**
     * A budget not built from a row starts with empty strings rather than null and an id of -1.
     */
    public Budget(){
        category = "";
        name = "";
        id = -1L;
    }

    public Budget(MoneyDbAdapter mDatabaseHelper, DateRange datesForQuery, Cursor cursor) {
        intervalId = cursor.getLong(cursor.getColumnIndexOrThrow("interval_type"));
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.
                getColumnIndexOrThrow("t_name"));
        categoryId = cursor.getInt(cursor.
                getColumnIndexOrThrow("t_type"));
        // The category name is wrapped in parentheses for display, e.g. a type named Food becomes
        // "(Food)".
        category = "(" + mDatabaseHelper.getTypeName(categoryId , 0) + ")";
        total = cursor.getDouble(cursor.getColumnIndexOrThrow(
                "t_amount"));

        spent = getMoneySpent(mDatabaseHelper, datesForQuery, cursor.getInt(cursor.
                getColumnIndexOrThrow("t_type")));
        // This is negative when the budget is exceeded: a total of 500 with 620 spent gives -120.
        toSpend = total - spent;
        color = cursor.getInt(cursor.
                getColumnIndexOrThrow("color_id"));
    }

    //from parcelable
    public Budget(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. toSpend comes before
        // spent on both sides, so changing only one side would swap those two values.
        intervalId = in.readLong();
        categoryId = in.readLong();
        name = in.readString();
        category = in.readString();
        total = in.readDouble();
        toSpend = in.readDouble();
        spent = in.readDouble();
        color = in.readInt();
        id = in.readLong();
    }

    /**
     * Returns t_amount from the first row for category categoryId within the range's start and end
     * dates, or 0 when no row comes back. The cursor is always closed before returning.
     */
    public double getMoneySpent(MoneyDbAdapter mDatabaseHelper, DateRange datesForQuery, int categoryId) {
        Cursor cursor = mDatabaseHelper.getExpenseTypeAmountTimeRange(
                datesForQuery.getStartDateforDBString() ,
                datesForQuery.getEndDateforDBString() ,
                categoryId);
        // The cursor must be on a row before getDouble is called. The count check skips the read
        // when the range holds no matching expenses.
        cursor.moveToFirst();
        double spent = 0;
        if (cursor.getCount() > 0) {
            spent = cursor.getDouble(cursor.
                    getColumnIndexOrThrow("t_amount"));
        }
        cursor.close();
        return spent;
    }

    /**
     * Android rebuilds a Budget from a parcel through this static CREATOR field.
     */
    public static final Creator<Budget> CREATOR = new Creator<Budget>() {
        @Override
        public Budget createFromParcel(Parcel in) {
            return new Budget(in);
        }

        @Override
        public Budget[] newArray(int size) {
            return new Budget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //write everything to parcel here. Order is important
        dest.writeLong(intervalId);
        dest.writeLong(categoryId);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeDouble(total);
        dest.writeDouble(toSpend);
        dest.writeDouble(spent);
        dest.writeInt(color);
        dest.writeLong(id);

    }
}
