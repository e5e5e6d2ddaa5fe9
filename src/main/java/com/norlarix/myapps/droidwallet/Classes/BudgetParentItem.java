/*
 * Carries the summary of one budget interval so it can be passed between components as a
 * Parcelable. It holds the interval's label, start and end dates, total, amounts spent and left,
 * the number of budgets and the interval id.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.os.Parcel;
import android.os.Parcelable;

public class BudgetParentItem implements Parcelable {
    public String interval;
    public String endDate;
    public String startDate;
    public double total;
    public double spent;
    public double to_spend;
    public int count;
    public int interval_id;

    /**
     * Strings start empty rather than null, and numbers keep Java's zero defaults.
     */
    public BudgetParentItem(){
        endDate = "";
        startDate = "";
        interval = "";
    }

    //from parcelable
    public BudgetParentItem(Parcel in) {
        // The read order must mirror writeToParcel, with startDate before endDate and interval_id
        // before count; otherwise values would land in the wrong fields.
        interval = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        total = in.readDouble();
        spent = in.readDouble();
        to_spend = in.readDouble();
        interval_id = in.readInt();
        count = in.readInt();
    }

    public static final Creator<BudgetParentItem> CREATOR = new Creator<BudgetParentItem>() {
        @Override
        public BudgetParentItem createFromParcel(Parcel in) {
            return new BudgetParentItem(in);
        }

        @Override
        public BudgetParentItem[] newArray(int size) {
            return new BudgetParentItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //write everything to parcel here. Order is important
        dest.writeString(interval);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeDouble(total);
        dest.writeDouble(spent);
        dest.writeDouble(to_spend);
        dest.writeInt(interval_id);
        dest.writeInt(count);

    }
}
