/*
 * Plain holder for a named, dated, coloured entry with an id, a transaction count and a
 * preformatted amount string. It is made Parcelable so it can be written into a Parcel and rebuilt
 * from one. The Parcel constructor and writeToParcel must list the fields in the same order,
 * because a Parcel carries no field names.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionParentItem implements Parcelable {

    public String name;
    public String date;
    public long id;
    public int color;
    public int transactionCount;
    public String amount;

    /**
     * Instantiates a new transaction parent item.
     */
    public TransactionParentItem() {
        // The string fields start empty rather than null; id, color and transactionCount keep
        // Java's default of 0.
        amount = "";
        date = "";
        name = "";
    }

    /**
     * Instantiates a new Transaction parent item when parceable.
     *
     * @param in The in
     */
    public TransactionParentItem(Parcel in) {
        name = in.readString();
        date = in.readString();
        id = in.readLong();
        color = in.readInt();
        transactionCount = in.readInt();
        amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(date);
        out.writeLong(id);
        out.writeInt(color);
        out.writeInt(transactionCount);
        out.writeString(amount);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel, and it
     * delegates to the Parcel constructor.
     */
    public static final Creator<TransactionParentItem> CREATOR = new Creator<TransactionParentItem>() {
        @Override
        public TransactionParentItem createFromParcel(Parcel in) {
            return new TransactionParentItem(in);
        }

        @Override
        public TransactionParentItem[] newArray(int size) {
            return new TransactionParentItem[size];
        }
    };
}
