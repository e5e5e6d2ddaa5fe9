package com.norlarix.myapps.droidwallet.Classes;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.text.ParseException;

/**
 * A single income or expense row, passed between screens as a Parcelable.
 */
public class Transaction implements Parcelable {
    public int transactionFlag;
    public long categoryId;
    public long transactionId;
    public String amountString;
    public double amount;
    public String dateToDisplay;
    public String dateForDatabase;
    public String comment;
    public int categoryColor;
    /** The t_name line shown above the comment in by-date rows; empty elsewhere. */
    public String categoryLine = "";

    /**
     * Instantiates a new Transaction needed for Income/Expense
     *
     * @param flag The flag
     */
    public Transaction(int flag) {
        transactionFlag = flag;
        // Set to -1 here, while the cursor constructor takes the row's _id.
        transactionId = -1;
    }

    /**
     * Reads the cursor's current row, using columns _id, t_amount, date, t_comment, color_id and
     * t_type, plus t_name when allColumns is set. A null cursor sets only the flag.
     */
    public Transaction(int flag, boolean allColumns, Cursor cursor) {
        transactionFlag = flag;
        if (cursor != null) {
            transactionId = cursor.getLong(cursor.getColumnIndex("_id"));
            amount = cursor.getDouble(cursor.getColumnIndex("t_amount"));
            amountString = StaticMethods.currencyFormat.format(amount);
            dateForDatabase = cursor.getString(cursor.getColumnIndex("date"));
            try {
                // If the date does not parse, dateToDisplay stays null and only dateForDatabase
                // holds the date.
                dateToDisplay = StaticMethods.outDate.format(StaticMethods.inDate.parse(dateForDatabase));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            comment = cursor.getString(cursor.getColumnIndex("t_comment"));
            if (allColumns) {
                // With allColumns the t_name value is shown on its own line before the comment,
                // e.g. "Food\nlunch", while comment keeps the note alone.
                categoryLine = cursor.getString(cursor.getColumnIndex("t_name")) + "\n";
            }
            categoryColor = cursor.getInt(cursor.getColumnIndex("color_id"));
            categoryId = cursor.getInt(cursor.getColumnIndex("t_type"));
        }
    }

    /**
     * Instantiates a new transaction when parceable
     *
     * @param in The in
     */
    public Transaction(Parcel in) {
        // Fields are read in the same order writeToParcel writes them.
        transactionFlag = in.readInt();
        transactionId = in.readLong();
        categoryId = in.readLong();
        amount = in.readDouble();
        amountString = in.readString();
        dateToDisplay = in.readString();
        dateForDatabase = in.readString();
        comment = in.readString();
        categoryColor = in.readInt();
    }

    /**
     * Copies the same fields as the parcel, and the by-date category line.
     */
    public Transaction(Transaction transaction) {
        transactionFlag = transaction.transactionFlag;
        transactionId = transaction.transactionId;
        categoryId = transaction.categoryId;
        amount = transaction.amount;
        amountString = transaction.amountString;
        dateToDisplay = transaction.dateToDisplay;
        dateForDatabase = transaction.dateForDatabase;
        comment = transaction.comment;
        categoryColor = transaction.categoryColor;
        categoryLine = transaction.categoryLine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transactionFlag);
        dest.writeLong(transactionId);
        dest.writeLong(categoryId);
        dest.writeDouble(amount);
        dest.writeString(amountString);
        dest.writeString(dateToDisplay);
        dest.writeString(dateForDatabase);
        dest.writeString(comment);
        dest.writeInt(categoryColor);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

}
