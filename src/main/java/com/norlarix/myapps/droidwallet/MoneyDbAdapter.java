/*
 * Keeps expense and income transactions, their category types, budgets and recurring-transaction
 * templates in one SQLite database, and offers insert, update, delete, total and grouped-list
 * queries over them. Callers get the shared adapter through getInstance and must call open before
 * any other method, because every query runs on the mDb handle that open takes from the shared
 * helper. Most methods pick the income tables when an int flag is 1 and the expense tables
 * otherwise. Most read queries join a transaction table to its types table on t_type = _id, so a
 * transaction whose type row is gone drops out of those results. The nested helper builds the
 * version-1 schema, seeds default type names, then runs stepwise upgrades that add colors,
 * positions, budgets and recurring rows.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Methods that return a Cursor leave it open for the caller to close; methods that return a single
 * number or string read and close their cursor themselves.
 */
public class MoneyDbAdapter {
	/**
	 * Application context, reduced in the constructor so an activity passed to getInstance is not
	 * the one kept.
	 */
	private final Context mCtx;

	private static final String DATABASE_NAME = "MoneyDB";
	private static final String DATABASE_EXPENSESTABLE = "expenses_db";
	private static final String DATABASE_INCOMETABLE = "income_db";
	private static final String DATABASE_TYPESTABLE_INCOME = "types_income_db";
	private static final String DATABASE_TYPESTABLE_EXPENSES = "types_expenses_db";
	private static final String budgetdb = "budgets";
	private static final String DATABASE_RECURRINGDB = "tbl_recurring";


	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions, so each
	 * new schema step needs a matching oldVersion < N block there.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Static and shared with the nested helper, whose getInstance also writes this field, so both
	 * paths reuse one helper.
	 */
	private static DatabaseHelper mDbHelper;
	/**
	 * Null until open runs; every query dereferences it, so calling another method first throws
	 * NullPointerException.
	 */
	private SQLiteDatabase mDb;
	/**
	 * The single adapter handed out by getInstance.
	 */
	private static MoneyDbAdapter mDbAdapter;

	public static MoneyDbAdapter getInstance(Context context) {
		// The helper is refreshed on every call, but the adapter is built only on the first, so
		// later calls get the same object whatever context they pass.
		mDbHelper = DatabaseHelper.getInstance(context);
		if (mDbAdapter == null) {
			mDbAdapter =  new MoneyDbAdapter(context.getApplicationContext(),
					null);
			return mDbAdapter;
		} else {
			return mDbAdapter;
		}
	}

	public MoneyDbAdapter(Context ctx, Application application) {
		// The Application argument is never read; only the context is kept.
		this.mCtx = ctx.getApplicationContext();
	}

	public MoneyDbAdapter open() throws SQLException {
		// Covers an adapter made through the public constructor, where getInstance never set the
		// helper.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mCtx.getApplicationContext());
		} 
		// The handle is opened once and reused; a second open only logs and returns the same
		// adapter.
		if(mDb == null) {
			Log.d("DW", "mDb == null");
			mDb = mDbHelper.getWritableDatabase();
		} else{
			Log.d("DW", "mdb isnt null for some reason.");
		}
		return this;
	}

	public boolean isOpen() {
		// True only after open has run and the handle still reports itself open.
		if (mDb != null && mDb.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	/* Doubles single quotes so the value can be embedded in a SQL string literal. */
	private static String escapeSqlLiteral(String value) {
		// Null passes through unchanged; for example it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * this will add a type to the income types array or the expenses types
	 * array
	 */
	public long createType(String name, int colorID, int catPos, int type) {
		// Returns the new row id, or -1 if the insert fails. Only type 1 goes to the income types;
		// any other value, including 0, creates an expense type.
		ContentValues initialValues = new ContentValues();
		initialValues.put("t_name", name);
		initialValues.put("color_id", colorID);
		initialValues.put("cat_pos", catPos);

		if (type == 1) {
			return mDb.insert(DATABASE_TYPESTABLE_INCOME, null, initialValues);
		} else {
			return mDb.insert(DATABASE_TYPESTABLE_EXPENSES, null,
					initialValues);
		}
	}

	public int getNextTypePosNumber(int type) {
		Cursor mCursor;
		// Here 0 selects expense types and every other value income types, unlike the
		// 1-means-income rule of most methods. The result is one past the highest cat_pos: with
		// positions 0 to 4 in use it returns 5, which placed in createType's catPos puts the new
		// type last.
		if (type == 0) {
			mCursor = mDb.rawQuery(
					"SELECT MAX(cat_pos) FROM types_expenses_db;", null);
		} else {
			mCursor = mDb.rawQuery("SELECT MAX(cat_pos) FROM types_income_db;",
					null);
		}
		int max = -1;
		if (mCursor != null) {
			mCursor.moveToFirst();
			max = mCursor.getInt(0);
		}

		mCursor.close();
		return (max + 1);

	}

	public int getTypeColor(long typeid, int type) {
		// Reads the first row without checking it exists, so typeid must name a stored type of the
		// matching kind.
		Cursor mCursor = getType(typeid, type);
		mCursor.moveToFirst();
		int colorID = mCursor.getInt(mCursor.getColumnIndexOrThrow("color_id"));
		mCursor.close();
		return colorID;
	}

	/* this will edit the type corresponding to the rowID value */
	public boolean editTypeColor(long rowID, int colorID, int type) {
		// Writes only color_id; editType picks the table and reports whether a row changed.
		ContentValues args = new ContentValues();
		args.put("color_id", colorID);
		return editType(rowID, args, type);
	}

	/* this will edit the type corresponding to the rowID value */
	public boolean editTypePos(long rowID, int catPos, int type) {
		// Changes a type's place in the cat_pos order that getAllTypes and the grouped lists sort
		// by.
		ContentValues args = new ContentValues();
		args.put("cat_pos", catPos);
		Log.d("DWDW", "before edittype");
		return editType(rowID, args, type);
	}
	
	public boolean editTypeValues(long rowID, String name, int colorID, int type) {
		// Writes name and color but leaves cat_pos as it was.
		ContentValues args = new ContentValues();
		args.put("t_name", name);
		args.put("color_id", colorID);
		return editType(rowID, args, type);
	}

	public boolean editType(long rowID, ContentValues args, int type) {
		// True when at least one row has rowID; an unknown id updates nothing and gives false.
		if (type == 1) {
			return mDb.update(DATABASE_TYPESTABLE_INCOME, args, "_id=" + rowID,
					null) > 0;
		} else {
			return mDb.update(DATABASE_TYPESTABLE_EXPENSES, args, "_id="
					+ rowID, null) > 0;
		}
	}

	public boolean updateTypeTransactionThenDeleteType(long originalTypeRowID,
			long newTypeRowID, int type) {
		// Transactions move to the new type before the old type row is deleted, so they never lose
		// their join partner in the list queries. Budgets are not touched; updateBudgetsforType
		// does that. The result is deleteType's, so it is false if the old type was already gone
		// even though transactions moved.
		if (type == 1) {
			mDb.execSQL("UPDATE " + DATABASE_INCOMETABLE + " SET "
					+ "t_type = " + newTypeRowID + " WHERE t_type = "
					+ originalTypeRowID + ";");
		} else {
			mDb.execSQL("UPDATE " + DATABASE_EXPENSESTABLE + " SET "
					+ "t_type = " + newTypeRowID + " WHERE t_type = "
					+ originalTypeRowID + ";");
		}
		return deleteType(originalTypeRowID, type);

	}
	
	public void updateBudgetsforType(long originalTypeRowID,
			long newTypeRowID) {
			// Budgets carry no income/expense flag, so any budget whose t_type equals
			// originalTypeRowID is rewritten.
			mDb.execSQL("UPDATE " + budgetdb + " SET "
					+ "t_type = " + newTypeRowID + " WHERE t_type = "
					+ originalTypeRowID + ";");
	}

	/* this will delete the type corresponding to mRowIdType value */
	public boolean deleteTypeTransactionThenDeleteType(long mRowIdType, int type) {
		// Each transaction of the type is removed through deleteExpense with the same flag, which
		// deletes from the income table when type is 1, and only then the type row itself. Budgets
		// for the type stay until deleteBudgetsForType runs.
		Cursor mCursor = fetchAllTransactionsForType(mRowIdType, type);
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			long mRowId = mCursor
					.getLong(mCursor.getColumnIndexOrThrow("_id"));
			deleteExpense(mRowId, type);
			mCursor.moveToNext();
		}
		mCursor.close();
		return deleteType(mRowIdType, type);
	}
	
	public boolean deleteBudgetsForType(long mRowIdType) {
		// True if any budget pointed at the type.
		return mDb.delete(budgetdb, "t_type=" + mRowIdType, null) > 0;
		
	}

	public boolean deleteType(long mRowIdType, int type) {
		// True when the type row existed and was removed.
		if (type == 1) {
			return mDb
					.delete(DATABASE_TYPESTABLE_INCOME, "_id=" + mRowIdType,
							null) > 0;
		} else {
			return mDb.delete(DATABASE_TYPESTABLE_EXPENSES, "_id="
					+ mRowIdType, null) > 0;
		}
	}

	/*
	 * return a row of the type corresponding to the mRowIdType id value
	 */

	public Cursor getType(long mRowIdType, int type) {
		// The cursor comes back unpositioned; callers move to the first row and close it. An id
		// that matches nothing gives an empty cursor.
		Cursor mCursor;
		if (type == 1) {
			mCursor = mDb.query(true, DATABASE_TYPESTABLE_INCOME, null, "_id="
					+ mRowIdType, null, null, null, null, null);
		} else {
			mCursor = mDb.query(true, DATABASE_TYPESTABLE_EXPENSES, null,
					"_id=" + mRowIdType, null, null, null, null, null);
		}

		return mCursor;
	}

	public String getTypeName(long mRowIdType, int type) {
		Cursor mCursor;

		// Same query as getType; an unknown id leaves the cursor without a row, so getString
		// fails.
		if (type == 1) {
			mCursor = mDb.query(true, DATABASE_TYPESTABLE_INCOME, null, "_id="
					+ mRowIdType, null, null, null, null, null);
		} else {
			mCursor = mDb.query(true, DATABASE_TYPESTABLE_EXPENSES, null,
					"_id=" + mRowIdType, null, null, null, null, null);
		}
		mCursor.moveToFirst();

		String typeName = mCursor.getString(mCursor
				.getColumnIndexOrThrow("t_name"));
		mCursor.close();

		return typeName;
	}

	/* this will return all types except the one with the mRowIdType value */
	public Cursor getTypesExcept(long mRowIdType, int type) {
		// The given type never appears among the results; order matches getAllTypes with sortorder
		// 0.
		if (type == 1) {
			return mDb.query(true, DATABASE_TYPESTABLE_INCOME, null, "_id<>"
					+ mRowIdType, null, null, null, "cat_pos ASC", null);
		} else {
			return mDb.query(true, DATABASE_TYPESTABLE_EXPENSES, null, "_id<>"
					+ mRowIdType, null, null, null, "cat_pos ASC", null);
		}
	}

	/* if type is 1 then income types. if not it will return expense types */
	public Cursor getAllTypes(int type) {
		// Defaults to the user's cat_pos order.
		return getAllTypes(type, 0);
	}

	public Cursor getAllTypes(int type, int sortorder) {
		// 0 keeps cat_pos order, 1 and 3 sort by lower-cased name ascending and descending, 2 by
		// how many transactions use each type, and any other value falls back to cat_pos. The name
		// and usage variants expose their sort key as a column named count.
		if (sortorder == 0) {
			if (type == 1) {
				return mDb.query(true, DATABASE_TYPESTABLE_INCOME, null, null,
						null, null, null, "cat_pos ASC", null);
			} else {
				return mDb.query(true, DATABASE_TYPESTABLE_EXPENSES, null,
						null, null, null, null, "cat_pos ASC", null);
			}
		} else if (sortorder == 1) { // sort by a-z
			if (type == 1) {
				// lower() makes the order ignore case, so bills comes before Car, while plain byte
				// order would put Car first.
				return mDb
						.rawQuery(
								"select "
										+ DATABASE_TYPESTABLE_INCOME
										+ ".*, lower("
										+ DATABASE_TYPESTABLE_INCOME
										+ ".t_name) as count From  "
										+ DATABASE_TYPESTABLE_INCOME
										+ " ORDER BY count ASC;", null);
			} else {
				return mDb.rawQuery("select " + DATABASE_TYPESTABLE_EXPENSES
						+ ".*, lower(" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name) as count From  "
						+ DATABASE_TYPESTABLE_EXPENSES + " ORDER BY count ASC;", null);
			}
		} else if(sortorder == 3) { // sort by z-a
			if (type == 1) {
				return mDb
						.rawQuery(
								"select "
										+ DATABASE_TYPESTABLE_INCOME
										+ ".*, lower("
										+ DATABASE_TYPESTABLE_INCOME
										+ ".t_name) as count From  "
										+ DATABASE_TYPESTABLE_INCOME
										+ " ORDER BY count DESC;", null);
			} else {
				return mDb.rawQuery("select " + DATABASE_TYPESTABLE_EXPENSES
						+ ".*, lower(" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name) as count From  "
						+ DATABASE_TYPESTABLE_EXPENSES + " ORDER BY count DESC;", null);
			}
		} else if (sortorder == 2) { // sort by most used
			if (type == 1) {
				// The LEFT OUTER JOIN keeps types with no transactions; COUNT of their null t_type
				// is 0, so they sort last. Grouping on both columns still gives one row per type
				// because the join makes t_type equal _id. A type used 3 times gives count 3 and
				// precedes one used once.
				return mDb
						.rawQuery(
								"select "
										+ DATABASE_TYPESTABLE_INCOME
										+ ".*, "
										+ DATABASE_INCOMETABLE
										+ ".t_type, COUNT("
										+ DATABASE_INCOMETABLE
										+ ".t_type) as count From  "
										+ DATABASE_TYPESTABLE_INCOME
										+ " LEFT OUTER JOIN "
										+ DATABASE_INCOMETABLE
										+ " ON "
										+ DATABASE_INCOMETABLE
										+ ".t_type = "
										+ DATABASE_TYPESTABLE_INCOME
										+ "._id GROUP BY "
										+ DATABASE_TYPESTABLE_INCOME
										+ "._id, "
										+ DATABASE_INCOMETABLE
										+ ".t_type ORDER BY count DESC;", null);

			} else {
				return mDb.rawQuery("select " + DATABASE_TYPESTABLE_EXPENSES
						+ ".*, " + DATABASE_EXPENSESTABLE + ".t_type"
						+ ", COUNT(" + DATABASE_EXPENSESTABLE + ".t_type) as count" + " From  "
						+ DATABASE_TYPESTABLE_EXPENSES
						+ " LEFT OUTER JOIN " + DATABASE_EXPENSESTABLE
						+ " ON " + DATABASE_EXPENSESTABLE + ".t_type = "
						+ DATABASE_TYPESTABLE_EXPENSES + "._id GROUP BY "
						+ DATABASE_TYPESTABLE_EXPENSES + "._id, "
						+ DATABASE_EXPENSESTABLE + ".t_type ORDER BY count DESC;", null);
			}
		}
		// Reached for sortorder values other than 0 to 3.
		if (type == 1) {
			return mDb.query(true, DATABASE_TYPESTABLE_INCOME, null, null,
					null, null, null, "cat_pos ASC", null);
		} else {
			return mDb.query(true, DATABASE_TYPESTABLE_EXPENSES, null, null,
					null, null, null, "cat_pos ASC", null);
		}

	}

	/*
	 * compute the total for the transactions depending on the type of 
	 * transaction(income or expenses) and the date range
	 */
	public Cursor computeTotalExpensesForDateRange(String start, String end,
			String searchText, String searchDateOverride) {
		String searchQuery;
		// The search clause is added when either string is non-empty; it starts with AND, so it
		// extends the WHERE after the date range. Dates compare as text, which follows date order
		// only for zero-padded yyyy-mm-dd values. The cursor is left on its one row with column
		// t_amount, which SUM leaves NULL when nothing matches.
		if (searchText.length() == 0 && searchDateOverride.length() == 0) {
			searchQuery = "";
		} else {
			searchQuery = getSearchQuery(0, searchText, searchDateOverride);
		}
		Cursor mCursor = mDb.rawQuery("SELECT" + " SUM(" + DATABASE_EXPENSESTABLE
				+ ".t_amount) AS t_amount FROM " + DATABASE_EXPENSESTABLE + ", "
				+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
				+ DATABASE_EXPENSESTABLE + ".t_type = "
				+ DATABASE_TYPESTABLE_EXPENSES + "._id AND (date >= '" + start
				+ "' AND date <= '" + end + "') " + searchQuery, null);
		mCursor.moveToFirst();
		return mCursor;
	}

	public Cursor computeTotalIncomeForDateRange(String start, String end,
			String searchText, String searchDateOverride) {
		String searchQuery;
		// Income counterpart; getSearchQuery gets 1 so the clause names the income tables.
		if (searchText.length() == 0 && searchDateOverride.length() == 0) {
			searchQuery = "";
			Log.d("DW", "LENGTH ZERO");
		} else {
			searchQuery = getSearchQuery(1, searchText, searchDateOverride);
		}
		Cursor mCursor = mDb.rawQuery("SELECT" + " SUM(" + DATABASE_INCOMETABLE
				+ ".t_amount) AS t_amount FROM " + DATABASE_INCOMETABLE + ", "
				+ DATABASE_TYPESTABLE_INCOME + " WHERE " + DATABASE_INCOMETABLE
				+ ".t_type = " + DATABASE_TYPESTABLE_INCOME
				+ "._id AND (date >= '" + start + "' AND date <= '" + end
				+ "') " + searchQuery, null);
		mCursor.moveToFirst();
		return mCursor;

	}

	public Cursor computeTotalExpenses(String currentDate) {
		// Sums every expense up to and including currentDate without joining types, so expenses
		// whose type row is gone still count, unlike the date-range totals.
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT sum(t_amount) as t_amount FROM "
								+ DATABASE_EXPENSESTABLE
								+ " WHERE date <= '" + currentDate + "';", null);
		mCursor.moveToFirst();
		return mCursor;
	}

	public Cursor computeTotalIncome(String currentDate) {
		// Income counterpart of the running total up to currentDate.
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT sum(t_amount) as t_amount FROM "
								+ DATABASE_INCOMETABLE
								+ " WHERE date <= '" + currentDate + "';", null);
		mCursor.moveToFirst();
		return mCursor;
	}
	public Cursor computeTotalExpenses() {
		// All-time total with no date or type condition.
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT sum(t_amount) as t_amount FROM "
								+ DATABASE_EXPENSESTABLE
								+ ";", null);
		mCursor.moveToFirst();
		return mCursor;
	}
	
	public Cursor computeTotalIncome() {
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT sum(t_amount) as t_amount FROM "
								+ DATABASE_INCOMETABLE
								+ ";", null);

		mCursor.moveToFirst();
		return mCursor;
	}

	public long createRecurringTransaction(int interval_type, String first_date,
			String next_date, String t_comment, double t_amount, long t_type,
			int typeFlag) {
		// Returns the new row id, or -1 on failure. getRecurringTransactionsForChild matches
		// type_flag 1 to the income types table.
		ContentValues args = new ContentValues();
		args.put("type_flag", typeFlag);
		args.put("t_amount", t_amount);
		args.put("t_comment", t_comment);
		args.put("t_type", t_type);
		args.put("is_active", 1); // when the object is created, make it active
									// by default
		args.put("interval_type", interval_type);
		args.put("next_date_add", next_date); // date when to add the transaction
												// to the appropriate table
		args.put("changed_next_date", next_date); // adjusted next date; starts
													// out equal to next_date_add
		args.put("first_date", first_date);

		return mDb.insert(DATABASE_RECURRINGDB, null, args);

	}

	public boolean updateRecurringTran(long tranID, String t_comment,
			double t_amount, String changedNextDate) {
		// next_date_add is left as it was, so getRecurringTransactionsForAutoAdd still selects on
		// the old date while changed_next_date holds the edited one.
		ContentValues args = new ContentValues();
		args.put("t_amount", t_amount);
		args.put("t_comment", t_comment);
		args.put("changed_next_date", changedNextDate);
		return mDb.update(DATABASE_RECURRINGDB, args, "_id = " + tranID, null) > 0;
	}

	public boolean updateRecurringNextdate(long tranID, String nextDate) {
		// Sets both date columns to the same value, so they agree again as they did at creation.
		ContentValues args = new ContentValues();
		args.put("next_date_add", nextDate);
		args.put("changed_next_date", nextDate);
		return mDb.update(DATABASE_RECURRINGDB, args, "_id = " + tranID, null) > 0;
	}

	public boolean updateRecurringDateChangeDate(long tranID,
			String nextDateAdd) {
		// Changes only the adjusted date; next_date_add stays as it was.
		ContentValues args = new ContentValues();
		args.put("changed_next_date", nextDateAdd);
		return mDb.update(DATABASE_RECURRINGDB, args, "_id = " + tranID, null) > 0;
	}

	public boolean updateRecurringIsActive(long rowID, boolean isActive) {
		// Stored as 1 or 0, the same encoding createRecurringTransaction uses for a new active
		// template.
		ContentValues args = new ContentValues();
		if (isActive) {
			args.put("is_active", 1);
		} else {
			args.put("is_active", 0);
		}
		return mDb.update(DATABASE_RECURRINGDB, args, "_id = " + rowID, null) > 0;
	}

	public Cursor getRecurringTransactionsForAutoAdd(String date) {
			// Filters on next_date_add alone, so inactive templates of both kinds are returned and
			// the caller must check is_active and type_flag. The comparison is textual and follows
			// date order only when both sides share the same zero-padded layout.
			return mDb.rawQuery("SELECT " + DATABASE_RECURRINGDB + ".* FROM "
					+ DATABASE_RECURRINGDB +
					" WHERE next_date_add <= '" + date + "';", null);
	}
	
	public Cursor getRecurringTransactionForSoloAdd(long rowID) {
		// _id is the primary key, so this returns at most one row.
		return mDb.rawQuery("SELECT " + DATABASE_RECURRINGDB + ".* FROM "
				+ DATABASE_RECURRINGDB + " WHERE "
				+ DATABASE_RECURRINGDB + "._id = " + rowID + ";", null);
}

	// /// EXPENSE METHODS //////

	public long createExpense(double amount, Long t_type, String date,
			String t_comment) {
		// t_type is a boxed Long; a null makes the insert fail on the not-null column, and insert
		// then returns -1.
		ContentValues initialValues = new ContentValues();
		initialValues.put("t_amount", amount);
		initialValues.put("t_type", t_type);
		initialValues.put("date", date);
		initialValues.put("t_comment", t_comment);

		return mDb.insert(DATABASE_EXPENSESTABLE, null, initialValues);
	}

	public boolean updateExpense(long mRowIdExpense, double amount,
			Long t_type, String date, String t_comment) {
		// All four columns are rewritten, so callers must pass the current values of those they
		// are not changing.
		ContentValues args = new ContentValues();
		args.put("t_amount", amount);
		args.put("t_type", t_type);
		args.put("date", date);
		args.put("t_comment", t_comment);

		return mDb.update(DATABASE_EXPENSESTABLE, args, "_id="
				+ mRowIdExpense, null) > 0;
	}

	public boolean deleteExpense(long rowId, int type) {
		// type 1 deletes from the income table and any other value from the expense table; true
		// when a row was removed.
		Log.d("DW", "DELETING. " + rowId + " " + type);
		if (type == 1) {
			return mDb.delete(DATABASE_INCOMETABLE, "_id=" + rowId, null) > 0;
		} else {
			return mDb.delete(DATABASE_EXPENSESTABLE, "_id=" + rowId, null) > 0;
		}
	}

	public Cursor fetchAllTransactionsForType(long t_type, int type) {
		// Returns an unpositioned cursor; deleteTypeTransactionThenDeleteType walks it to remove a
		// type's rows.
		if (type == 1) {
			return mDb.query(true, DATABASE_INCOMETABLE, null, "t_type="
					+ t_type, null, null, null, null, null);
		} else {
			return mDb.query(true, DATABASE_EXPENSESTABLE, null, "t_type="
					+ t_type, null, null, null, null, null);
		}
	}

	// ////INCOME METHODS /// ////

	public long createIncome(double income, Long t_type, String date,
			String t_comment) {
		// Same layout and failure rule as createExpense, written to the income table.
		ContentValues initialValues = new ContentValues();
		initialValues.put("t_amount", income);
		initialValues.put("t_type", t_type);
		initialValues.put("date", date);
		initialValues.put("t_comment", t_comment);

		return mDb.insert(DATABASE_INCOMETABLE, null, initialValues);
	}

	public boolean updateIncome(long mRowIdIncome, double income, Long t_type,
			String date, String t_comment) {
		// Like updateExpense, every column is rewritten.
		ContentValues args = new ContentValues();
		args.put("t_amount", income);
		args.put("t_type", t_type);
		args.put("date", date);
		args.put("t_comment", t_comment);

		return mDb.update(DATABASE_INCOMETABLE, args, "_id=" + mRowIdIncome,
				null) > 0;
	}

	public Cursor fetchRecurringTransaction(long rowId) {
		// Returns an unpositioned cursor holding at most one template.
		return mDb.query(true, DATABASE_RECURRINGDB, null, "_id=" + rowId,
				null, null, null, null, null);
	}

	public boolean deleteRecurringTran(long rowID) {
		// True when the template existed and was removed.
		return mDb.delete(DATABASE_RECURRINGDB, "_id=" + rowID, null) > 0;
	}

	public Cursor getDatesforDateRange(String start, String end, int type,
			String searchQuery, String searchDateOverride) {
		String searchClause = "";
		// The clause is built only when searchQuery is non-empty, so a date override alone adds no
		// filter here. Quotes in both strings are doubled before they enter the LIKE patterns.
		if (!searchQuery.equals("")) {
			searchQuery = escapeSqlLiteral(searchQuery);
			searchDateOverride = escapeSqlLiteral(searchDateOverride);
			if (type == 1) {
				searchClause = " AND (" + DATABASE_TYPESTABLE_INCOME
						+ ".t_name LIKE '%" + searchQuery
						+ "%' OR " + DATABASE_INCOMETABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_INCOMETABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_INCOMETABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";
			} else {
				searchClause = " AND (" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name LIKE '%" + searchQuery
						+ "%' OR " + DATABASE_EXPENSESTABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_EXPENSESTABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";
			}
		}
		// One row per date in ascending order, with that day's sum and COUNT of transactions; _id,
		// t_type and the type columns come from one transaction of the day, not all. Two expenses
		// of 5.0 and 7.5 on one day give t_amount 12.5 and COUNT 2.
		if (type == 1) {
			return mDb.rawQuery(
					"SELECT " + DATABASE_INCOMETABLE
							+ "._id AS _id, "
							+ DATABASE_INCOMETABLE
							+ ".t_type, sum(" + DATABASE_INCOMETABLE
							+ ".t_amount) as t_amount, count("
							+ DATABASE_INCOMETABLE
							+ ".t_amount) AS COUNT, "
							+ DATABASE_INCOMETABLE
							+ ".date, " + DATABASE_TYPESTABLE_INCOME
							+ ".*  FROM " + DATABASE_INCOMETABLE + ", "
							+ DATABASE_TYPESTABLE_INCOME + " WHERE "
							+ DATABASE_INCOMETABLE + ".t_type = "
							+ DATABASE_TYPESTABLE_INCOME + "._id AND (date >= '"
							+ start + "' AND date <= '" + end
							+ "') " + searchClause + " GROUP BY date ORDER BY date ASC;",
					null);

		} else {
			return mDb.rawQuery(
					"SELECT " + DATABASE_EXPENSESTABLE + "._id as _id, "
							+ DATABASE_EXPENSESTABLE + ".t_type, sum("
							+ DATABASE_EXPENSESTABLE + ".t_amount) as t_amount, "
							+ " count("
							+ DATABASE_EXPENSESTABLE
							+ ".t_amount) AS COUNT," + DATABASE_EXPENSESTABLE + ".date, "
							+ DATABASE_TYPESTABLE_EXPENSES + ".*  FROM "
							+ DATABASE_EXPENSESTABLE + ", "
							+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
							+ DATABASE_EXPENSESTABLE + ".t_type = "
							+ DATABASE_TYPESTABLE_EXPENSES + "._id AND (date >= '"
							+ start + "' AND date <= '" + end + "') "
							+ searchClause + " GROUP BY date ORDER BY date ASC;",
					null);

		}
	}

	public double getAmountForTranTypeChildHeader(int type, long typeid,
			String startDate, String endDate, String searchText,
			String searchDateOverride) {
		// Here type 0 means expenses and any other value income. getSearchQuery always returns a
		// clause; with empty strings its patterns become '%%', which every row matches because
		// t_name is never null, so no search means no filter.
		String searchQuery = getSearchQuery(type, searchText,
				searchDateOverride);
		Cursor ret = null;
		if (type == 0) {
			ret = mDb.rawQuery("SELECT sum(" + DATABASE_EXPENSESTABLE + ".t_amount) "
					+ "as t_amount from " + DATABASE_EXPENSESTABLE + ", "
					+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
					+ DATABASE_EXPENSESTABLE + ".t_type = "
					+ DATABASE_TYPESTABLE_EXPENSES + "._id " +

					"  AND (" + DATABASE_EXPENSESTABLE + ".date >= '" + startDate
					+ "' AND " + DATABASE_EXPENSESTABLE + ".date <= '" + endDate
					+ "') AND " + DATABASE_EXPENSESTABLE + ".t_type = " + typeid + " "
					+ searchQuery, null);
		} else {
			ret = mDb.rawQuery("SELECT sum(" + DATABASE_INCOMETABLE + ".t_amount) as t_amount from "
					+ DATABASE_INCOMETABLE + ", " + DATABASE_TYPESTABLE_INCOME
					+ " WHERE " + DATABASE_INCOMETABLE + ".t_type = "
					+ DATABASE_TYPESTABLE_INCOME + "._id " +

					"  AND (" + DATABASE_INCOMETABLE + ".date >= '" + startDate
					+ "' AND " + DATABASE_INCOMETABLE + ".date <= '" + endDate
					+ "') AND " + DATABASE_INCOMETABLE + ".t_type = " + typeid + " "
					+ searchQuery, null);

		}
		double toReturn = 0;
		if (ret != null) {
			ret.moveToFirst();
			toReturn = ret.getDouble(ret.getColumnIndexOrThrow("t_amount"));
			ret.close();
			return toReturn;
		} else {
			return 0;
		}

	}

	public double getAmountForTranDateChildHeader(int type, String date,
			String startDate, String endDate, String searchText,
			String searchDateOverride) {
		Cursor ret = null;
		String searchQuery = getSearchQuery(type, searchText,
				searchDateOverride);
		// The date must also lie between startDate and endDate, otherwise the sum covers no rows.
		if (type == 0) {
			ret = mDb.rawQuery("SELECT sum("
					+ DATABASE_EXPENSESTABLE
					+ ".t_amount) "
					+ "as t_amount from "
					+ DATABASE_EXPENSESTABLE
					+ ", "
					+ DATABASE_TYPESTABLE_EXPENSES
					+ " WHERE "
					+ DATABASE_EXPENSESTABLE
					+ ".t_type = "
					+ DATABASE_TYPESTABLE_EXPENSES
					+ "._id "
					+ "  AND ("
					+ DATABASE_EXPENSESTABLE
					+ ".date >= '"
					+ startDate
					+ "' AND "
					+ DATABASE_EXPENSESTABLE
					+ ".date <= '"
					+ endDate
					+ "') AND "
					+ DATABASE_EXPENSESTABLE
					+ ".date = '"
					+ date
					+ "' "
					+ searchQuery, null);
		} else {
			ret = mDb.rawQuery("SELECT sum(" + DATABASE_INCOMETABLE
					+ ".t_amount) as t_amount from " +

					DATABASE_INCOMETABLE + ", " + DATABASE_TYPESTABLE_INCOME
					+ " WHERE " + DATABASE_INCOMETABLE + ".t_type = "
					+ DATABASE_TYPESTABLE_INCOME + "._id "
					+ " AND (date >= '" + startDate + "' AND "
					+ "date <= '" + endDate + "') AND " + DATABASE_INCOMETABLE
					+ ".date = '" + date + "' " + searchQuery, null);

		}

		double toReturn = 0;
		if (ret != null) {
			ret.moveToFirst();
			toReturn = ret.getDouble(ret.getColumnIndexOrThrow("t_amount"));
			ret.close();
			return toReturn;
		} else {
			return 0;
		}

	}

	/*
	 * type is 0 for expenses and 1 for income date format for start and end
	 * dates should be yyyy-mm-dd
	 */
	public Cursor getTranTypesforDateRangeStickyList(String dateStart,
			String dateEnd, int type, String searchQuery,
			String searchDateOverride) {
		String searchClause = "";
		// Same search rule as getDatesforDateRange: only a non-empty searchQuery adds the filter.
		if (!searchQuery.equals("")) {
			searchQuery = escapeSqlLiteral(searchQuery);
			searchDateOverride = escapeSqlLiteral(searchDateOverride);
			if (type == 1) {
				searchClause = " AND (" + DATABASE_TYPESTABLE_INCOME
						+ ".t_name LIKE '%" + searchQuery
						+ "%' OR " + DATABASE_INCOMETABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_INCOMETABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_INCOMETABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";
			} else {
				searchClause = " AND (" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name LIKE '%" + searchQuery
						+ "%' OR " + DATABASE_EXPENSESTABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_EXPENSESTABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";
			}
		}
		// Grouping by t_type gives one row per category with its summed amount and COUNT in the
		// range, ordered by the category's cat_pos. t_comment and date come from one member of
		// each group; the expense branch also selects t_type under the name _id.
		if (type == 1) {

			return mDb
					.rawQuery(
							"SELECT " + DATABASE_INCOMETABLE
									+ "._id, " + DATABASE_INCOMETABLE
									+ ".t_type as t_type, " + DATABASE_INCOMETABLE
									+ ".t_comment, " + DATABASE_INCOMETABLE
									+ ".date as date, sum("
									+ DATABASE_INCOMETABLE + ".t_amount) "
									+ "as t_amount, "
									+ DATABASE_TYPESTABLE_INCOME + ".*  , "
									+ DATABASE_TYPESTABLE_INCOME
									+ ".color_id AS color_id, "
									+ "count(" + DATABASE_INCOMETABLE
									+ ".t_amount) AS COUNT" + " FROM "
									+ DATABASE_INCOMETABLE + ", "
									+ DATABASE_TYPESTABLE_INCOME + " WHERE "
									+ DATABASE_INCOMETABLE + ".t_type = "
									+ DATABASE_TYPESTABLE_INCOME + "._id AND (date >= '"
									+ dateStart
									+ "' AND date <= '" + dateEnd + "')"
									+ searchClause
									+ "  GROUP BY t_type ORDER BY "
									+ DATABASE_TYPESTABLE_INCOME
									+ ".cat_pos ASC;", null);
		} else {
			return mDb.rawQuery("SELECT " + DATABASE_EXPENSESTABLE + "._id,"
					+ DATABASE_EXPENSESTABLE + ".t_type as _id, "
					+ DATABASE_EXPENSESTABLE + ".t_type as t_type, "
					+ DATABASE_EXPENSESTABLE + ".t_comment, "
					+ DATABASE_EXPENSESTABLE + ".date as date, sum("
					+ DATABASE_EXPENSESTABLE + ".t_amount) "
					+ "as t_amount, " + DATABASE_TYPESTABLE_EXPENSES + ".*  , "
					+ DATABASE_TYPESTABLE_EXPENSES + ".color_id AS color_id, "
					+ "count(" + DATABASE_EXPENSESTABLE + ".t_amount) AS COUNT"
					+ " FROM " + DATABASE_EXPENSESTABLE + ", "
					+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
					+ DATABASE_EXPENSESTABLE + ".t_type = "
					+ DATABASE_TYPESTABLE_EXPENSES + "._id AND"
					+ " (date >= '" + dateStart + "' AND date <= '" + dateEnd
					+ "') " + searchClause +
					"  GROUP BY t_type ORDER BY " + DATABASE_TYPESTABLE_EXPENSES
					+ ".cat_pos ASC;", null);

		}

	}

	public int getBudgetListCount() {
		// Counts by loading every budget row and reading getCount; moveToFirst does not change the
		// count.
		Cursor cursor = mDb.rawQuery("SELECT " + budgetdb + ".* from "
				+ budgetdb + ";", null);
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			cursor.close();
			return count;
		} else {
			return 0;
		}
	}

	public int getRecurringListCount(int typeFlag) {
		// Counts templates of one type_flag, active and inactive alike.
		Cursor cursor = mDb.rawQuery("SELECT " + DATABASE_RECURRINGDB
				+ ".* FROM " + DATABASE_RECURRINGDB + " WHERE type_flag = "
				+ typeFlag + ";", null);
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			cursor.close();
			return count;
		} else {
			return 0;
		}
	}

	public Cursor getRecurringTypesForList(int typeFlag, int intervalType) {
		String intervalWhereClause;
		// -1 turns the interval filter off. The result has one row per interval_type in ascending
		// order with its COUNT; templates with interval_type 0, 0 and 2 give two rows, with COUNT
		// 2 and 1.
		if (intervalType == -1) {
			intervalWhereClause = "";
		} else {
			intervalWhereClause = " AND interval_type = " + intervalType;
		}
		return mDb.rawQuery("SELECT " + DATABASE_RECURRINGDB + ".*, "
				+ "count(interval_type)" + " AS COUNT FROM "
				+ DATABASE_RECURRINGDB + " WHERE type_flag = " + typeFlag
				+ intervalWhereClause
				+ " GROUP BY interval_type ORDER BY interval_type ASC;", null);
	}

	public Cursor getExpenseTypeAmountTimeRange(String start, String end,
			int t_type) {
		// date() normalises start and end into the som and eom columns, which the WHERE clause
		// compares against; SQLite resolves these result aliases there, and alias names ignore
		// case. Input date() cannot parse becomes NULL and matches nothing. Grouping by t_type
		// gives one row with the sum, or none when nothing falls in range.
		return mDb.rawQuery("SELECT _id, t_type, date, sum(t_amount) as t_amount, "
				+ "date('"
				+ start
				+ "') AS som, date('"
				+ end
				+ "') AS eom FROM " + DATABASE_EXPENSESTABLE
				+ " WHERE t_type = " + t_type + " AND (date >= SOM AND date <= EOM) group by t_type;",
				null);
	}

	public Cursor getTranTypesForPie(String startDate, String endDate,
			int type, int pieMode) {
		// pieMode 0 limits to startDate through endDate, 2 to everything up to today, and any
		// other value takes all transactions. Each row is one type with its name, color and sum,
		// largest sum first.
		if (pieMode == 0) {
			if (type == 1) {
				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_INCOME + "._id, "
								+DATABASE_TYPESTABLE_INCOME + ".t_name AS t_name, "
								+ DATABASE_INCOMETABLE + "._id AS _id, "
								+ "" + DATABASE_INCOMETABLE + ".t_type AS t_type, "
								+ DATABASE_INCOMETABLE + ".date, "
								+ "sum(" + DATABASE_INCOMETABLE + ".t_amount) "
								+ "as t_amount, "
								+ DATABASE_TYPESTABLE_INCOME + ".color_id AS color_id FROM "
								+ DATABASE_INCOMETABLE + ", " 
								+ DATABASE_TYPESTABLE_INCOME + " WHERE "
								+ DATABASE_INCOMETABLE + ".t_type = "
								+ DATABASE_TYPESTABLE_INCOME + "._id AND"
								+ " (date >= '" + startDate + "' AND date <= '"
								+ endDate + "') group by t_type ORDER BY t_amount DESC;",
								null);
			} else {

				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_EXPENSES + "._id, "
								+ DATABASE_TYPESTABLE_EXPENSES + ".t_name AS t_name, "
								+ DATABASE_EXPENSESTABLE + "._id AS _id, "
								+ DATABASE_EXPENSESTABLE + ".t_type AS t_type, "
								+ DATABASE_EXPENSESTABLE + ".date, "
								+ "sum(" + DATABASE_EXPENSESTABLE + ".t_amount) "
								+ "as t_amount, "
								+ DATABASE_TYPESTABLE_EXPENSES + ".color_id AS color_id FROM "
								+ DATABASE_EXPENSESTABLE + ", " + DATABASE_TYPESTABLE_EXPENSES + " WHERE "
								+ DATABASE_EXPENSESTABLE + ".t_type = " + DATABASE_TYPESTABLE_EXPENSES
								+ "._id AND"
								+ " (" + DATABASE_EXPENSESTABLE + ".date >= '" + startDate + "' AND "
								+ DATABASE_EXPENSESTABLE + ".date <= '" + endDate + "') group by t_type "
								+ "ORDER BY t_amount DESC;", null);
			}

		} else if (pieMode == 2) {
			// Today is formatted in the device's default time zone as yyyy-MM-dd, the same layout
			// the range queries compare against.
			SimpleDateFormat df = new SimpleDateFormat();
			df.applyPattern("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			String currentDate = df.format(cal.getTime());
			if (type == 1) {
				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_INCOME + "._id, "
								+ DATABASE_TYPESTABLE_INCOME + ".t_name AS t_name, "
								+ DATABASE_INCOMETABLE + "._id AS _id, "
								+ DATABASE_INCOMETABLE + ".t_type AS t_type, "
								+ DATABASE_INCOMETABLE + ".date, "
								+ "sum(" + DATABASE_INCOMETABLE + ".t_amount) "
								+ "as t_amount, "
								+ DATABASE_TYPESTABLE_INCOME + ".color_id AS color_id FROM "
								+ DATABASE_INCOMETABLE + ", " + DATABASE_TYPESTABLE_INCOME + " WHERE "
								+ DATABASE_INCOMETABLE + ".date <= '"
								+ currentDate + "' AND " + DATABASE_INCOMETABLE
								+ ".t_type = " + DATABASE_TYPESTABLE_INCOME
								+ "._id group by t_type ORDER BY t_amount DESC;",
								null);
			} else {
				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_EXPENSES + "._id, "
								+ DATABASE_TYPESTABLE_EXPENSES + ".t_name AS t_name, "
								+ DATABASE_EXPENSESTABLE + "._id AS _id, "
								+ DATABASE_EXPENSESTABLE + ".t_type AS t_type, "
								+ DATABASE_EXPENSESTABLE + ".date, "
								+ "sum(" + DATABASE_EXPENSESTABLE + ".t_amount) "
								+ "as t_amount, "
								+ DATABASE_TYPESTABLE_EXPENSES + ".color_id AS color_id FROM "
								+ DATABASE_EXPENSESTABLE + ", " 
								+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
								+ DATABASE_EXPENSESTABLE + ".date <= '"
								+ currentDate + "' AND " + DATABASE_EXPENSESTABLE
								+ ".t_type = " + DATABASE_TYPESTABLE_EXPENSES
								+ "._id group by t_type ORDER BY t_amount DESC;",
								null);
			}
		} else {

			// Reached for any pieMode other than 0 and 2, so the dates passed in are ignored.
			if (type == 1) {

				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_INCOME + "._id, "
								+ DATABASE_TYPESTABLE_INCOME + ".t_name AS t_name, "
								+ DATABASE_INCOMETABLE + "._id AS _id, "
								+ DATABASE_INCOMETABLE + ".t_type AS t_type, "
								+ DATABASE_INCOMETABLE + ".date, "
								+ "sum(" + DATABASE_INCOMETABLE
								+ ".t_amount) as t_amount, "
								+ DATABASE_TYPESTABLE_INCOME
								+ ".color_id AS color_id "
								+ "FROM " + DATABASE_INCOMETABLE + ", " + DATABASE_TYPESTABLE_INCOME + " WHERE "
								+ DATABASE_INCOMETABLE + ".t_type = "
								+ DATABASE_TYPESTABLE_INCOME
								+ "._id group by t_type ORDER BY t_amount DESC;",
								null);
			} else {

				return mDb.rawQuery(
						"SELECT " + DATABASE_TYPESTABLE_EXPENSES + "._id, "
								+ DATABASE_TYPESTABLE_EXPENSES + ".t_name AS t_name, "
								+ DATABASE_EXPENSESTABLE + "._id AS _id, "
								+ DATABASE_EXPENSESTABLE + ".t_type AS t_type, "
								+ DATABASE_EXPENSESTABLE + ".date, "
								+ "sum(" + DATABASE_EXPENSESTABLE + ".t_amount) "
								+ "as t_amount, "
								+ DATABASE_TYPESTABLE_EXPENSES
								+ ".color_id AS color_id "
								+ "FROM "
								+ DATABASE_EXPENSESTABLE + ", " + DATABASE_TYPESTABLE_EXPENSES + " WHERE "

								+ DATABASE_EXPENSESTABLE + ".t_type = "
								+ DATABASE_TYPESTABLE_EXPENSES
								+ "._id group by t_type ORDER BY t_amount DESC;",
								null);
			}

		}
	}

	/*
	 * return tranactions inc or exp depending on the type value 0 for exp. 1
	 * for income
	 */
	public Cursor getTransactionsByDate(String date, int type,
			String searchQuery, String searchDateOverride) {
		String searchClause = "";
		// Same search rule as the other list queries: only a non-empty searchQuery adds the
		// filter.
		if (!searchQuery.equals("")) {
			searchQuery = escapeSqlLiteral(searchQuery);
			searchDateOverride = escapeSqlLiteral(searchDateOverride);
			if (type == 1) {
				searchClause = " AND (" + DATABASE_TYPESTABLE_INCOME
						+ ".t_name LIKE '%" + searchQuery + "%' OR "
						+ DATABASE_INCOMETABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_INCOMETABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_INCOMETABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";

			} else {
				searchClause = " AND (" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name LIKE '%" + searchQuery + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".date LIKE '%"
						+ searchQuery + "%' OR " + DATABASE_EXPENSESTABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".t_comment LIKE '%"
						+ searchQuery + "%') ";
			}
		}
		// Exact match on one date; each transaction comes with its type name and color, ordered by
		// type position.
		if (type == 1) {
			return mDb.rawQuery(
					"SELECT " + DATABASE_INCOMETABLE + ".*, "
							+ DATABASE_TYPESTABLE_INCOME + ".t_name, "
							+ DATABASE_TYPESTABLE_INCOME
							+ ".color_id AS color_id "
							+ "FROM " + DATABASE_INCOMETABLE + ", "
							+ DATABASE_TYPESTABLE_INCOME + " WHERE "
							+ DATABASE_INCOMETABLE + ".date = '" + date + "' "
							+ "AND " + DATABASE_INCOMETABLE
							+ ".t_type = "
							+ DATABASE_TYPESTABLE_INCOME + "._id "
							+ searchClause
							+ " ORDER BY " + DATABASE_TYPESTABLE_INCOME
							+ ".cat_pos ASC;", null);
		} else {
			return mDb.rawQuery("SELECT " + DATABASE_EXPENSESTABLE + ".*, "
					+ DATABASE_TYPESTABLE_EXPENSES + ".t_name, "
					+ DATABASE_TYPESTABLE_EXPENSES
					+ ".color_id AS color_id " + "FROM "
					+ DATABASE_EXPENSESTABLE + ", "
					+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
					+ DATABASE_EXPENSESTABLE + ".date = '" + date + "' " + "AND "
					+ DATABASE_EXPENSESTABLE
					+ ".t_type = "
					+ DATABASE_TYPESTABLE_EXPENSES + "._id "
					+ searchClause
					+ " ORDER BY " + DATABASE_TYPESTABLE_EXPENSES
					+ ".cat_pos ASC;", null);
		}
	}

	public Cursor getRecurringTransactionsForChild(int interval_type, int type) {
		String typesTable;
		// type both picks the types table and must equal type_flag exactly, so a value other than
		// 0 or 1 joins the expense types but matches only templates stored with that same flag.
		if (type == 1) {
			typesTable = DATABASE_TYPESTABLE_INCOME;
		} else {
			typesTable = DATABASE_TYPESTABLE_EXPENSES;
		}

		return mDb.rawQuery("SELECT " + DATABASE_RECURRINGDB + ".*, "
				+ typesTable + ".color_id AS color_id FROM " + DATABASE_RECURRINGDB
				+ ", " + typesTable + " WHERE " + DATABASE_RECURRINGDB + ".t_type = "
				+ typesTable + "._id AND  interval_type = " + interval_type
				+ " AND type_flag = " + type
				+ " ORDER BY t_type ASC;", null);
	}

	public String getSearchQuery(int type, String searchText,
			String searchDateOverride) {
		// Both inputs are quote-escaped here, so callers pass raw text. The clause always starts
		// with AND, to go after existing WHERE conditions; with type 0 and text ab it keeps rows
		// whose type name, date or comment contains ab, or whose date contains the override.
		searchText = escapeSqlLiteral(searchText);
		searchDateOverride = escapeSqlLiteral(searchDateOverride);
		String searchClause;
		if (type == 1) {
			searchClause = " AND (" + DATABASE_TYPESTABLE_INCOME + ".t_name LIKE '%"
					+ searchText + "%' OR " + DATABASE_INCOMETABLE
					+ ".date LIKE '%" + searchText + "%' OR "
					+ DATABASE_INCOMETABLE + ".date LIKE '%"
					+ searchDateOverride + "%' OR " + DATABASE_INCOMETABLE
					+ ".t_comment LIKE '%" + searchText + "%') ";
		} else {
			searchClause = " AND (" + DATABASE_TYPESTABLE_EXPENSES + ".t_name LIKE '%"
					+ searchText + "%' OR " + DATABASE_EXPENSESTABLE
					+ ".date LIKE '%" + searchText
					+ "%' OR " + DATABASE_EXPENSESTABLE + ".date LIKE '%"
					+ searchDateOverride + "%' OR "
					+ DATABASE_EXPENSESTABLE + ".t_comment LIKE '%"
					+ searchText + "%') ";
		}
		return searchClause;

	}

	public Cursor getTransactionsByTypeDateRange(int t_type, String startDate,
			String endDate, int type, String searchText,
			String searchDateOverride) {
		String searchClause = "";
		// Returns every transaction of one type in the range, oldest first, with type name and
		// color; a search filter is added only for non-empty searchText.
		if (!searchText.equals("")) {
			searchText = escapeSqlLiteral(searchText);
			searchDateOverride = escapeSqlLiteral(searchDateOverride);
			if (type == 1) {
				searchClause = " AND (" + DATABASE_TYPESTABLE_INCOME
						+ ".t_name LIKE '%" + searchText + "%' OR "
						+ DATABASE_INCOMETABLE + ".date LIKE '%"
						+ searchText + "%' OR " + DATABASE_INCOMETABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_INCOMETABLE + ".t_comment LIKE '%"
						+ searchText + "%') ";
			} else {
				searchClause = " AND (" + DATABASE_TYPESTABLE_EXPENSES
						+ ".t_name LIKE '%" + searchText + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".date LIKE '%"
						+ searchText + "%' OR " + DATABASE_EXPENSESTABLE
						+ ".date LIKE '%" + searchDateOverride + "%' OR "
						+ DATABASE_EXPENSESTABLE + ".t_comment LIKE '%"
						+ searchText + "%') ";
			}
		}
		if (type == 1) {
			return mDb.rawQuery(
					"SELECT " + DATABASE_INCOMETABLE + ".*, "
							+ DATABASE_TYPESTABLE_INCOME + ".t_name, "
							+ DATABASE_TYPESTABLE_INCOME + ".color_id AS color_id "
							+ "FROM " + DATABASE_INCOMETABLE + ", "
							+ DATABASE_TYPESTABLE_INCOME + " WHERE date >= '"
							+ startDate + "' AND date <= '" + endDate + "' AND "
							+ DATABASE_INCOMETABLE + ".t_type = "
							+ DATABASE_TYPESTABLE_INCOME + "._id AND t_type = "
							+ t_type + searchClause + " ORDER BY date ASC;",
							null);
		} else {
			return mDb.rawQuery("SELECT " + DATABASE_EXPENSESTABLE + ".*, "
					+ DATABASE_TYPESTABLE_EXPENSES + ".t_name, "
					+ DATABASE_TYPESTABLE_EXPENSES + ".color_id AS color_id "
					+ "FROM " + DATABASE_EXPENSESTABLE + ", "
					+ DATABASE_TYPESTABLE_EXPENSES + " WHERE date >= '"
					+ startDate + "' AND date <= '" + endDate + "' AND "
					+ DATABASE_EXPENSESTABLE + ".t_type = "
					+ DATABASE_TYPESTABLE_EXPENSES + "._id AND t_type = "
					+ t_type + searchClause + " ORDER BY date ASC;",
					null);
		}
	}

	/*
	 * /////USED FOR BUDGETS ////////////////////
	 */

	public long createBudget(double t_amount, String t_name, Long t_type,
			int interval_type) {
		// t_name is stored on the budget row itself, apart from the type's own name.
		ContentValues initialValues = new ContentValues();
		initialValues.put("t_amount", t_amount);
		initialValues.put("t_type", t_type);
		initialValues.put("interval_type", interval_type);
		initialValues.put("t_name", t_name);

		return mDb.insert(budgetdb, null, initialValues);
	}

	public boolean updateBudget(long budgetID, double t_amount, String t_name,
			Long t_type, int interval_type) {
		// Every column is rewritten, including interval_type.
		ContentValues args = new ContentValues();
		args.put("t_amount", t_amount);
		args.put("t_type", t_type);
		args.put("t_name", t_name);
		args.put("interval_type", interval_type);

		return mDb.update(budgetdb, args, "_id=" + budgetID, null) > 0;
	}

	public Cursor getBudgetTypes(int intervalFlag) {
		Log.d("DW", "getting budget types flag == " + intervalFlag);
		// A negative flag means all intervals. Each row is one interval_type with its budget COUNT
		// and summed t_amount; _id comes from one budget of the group.
		if (intervalFlag < 0) {
			return mDb.rawQuery("SELECT _id, interval_type AS " + "interval_type"
					+ ", count(" + "interval_type" + ") AS COUNT, sum("
					+ "t_amount" + ") as t_amount FROM " + budgetdb
					+ " GROUP BY interval_type" + ";", null);
		} else {
			return mDb.rawQuery("SELECT _id, interval_type AS " + "interval_type"
					+ ", count(" + "interval_type" + ") AS COUNT, sum("
					+ "t_amount" + ") as t_amount FROM " + budgetdb
					+ " WHERE interval_type = " + intervalFlag
					+ " GROUP BY interval_type" + ";", null);
		}
	}

	public boolean deleteBudget(long mRowIdBudget) {
		// True when the budget existed and was removed.
		return mDb.delete(budgetdb, "_id=" + mRowIdBudget, null) > 0;
	}

	public Cursor fetchBudgetsForTypeSummaryList(long interval_type) {
		// Budgets join only the expense types table, for their color. Grouped per type, so
		// t_amount totals that type's budgets in the interval while money_to_spend is one of them:
		// budgets of 100 and 50 on one type give t_amount 150.
		return mDb.rawQuery("SELECT " + budgetdb + "._id AS _id, "
				+ "SUM(" + budgetdb + ".t_amount) AS t_amount, "
				+ budgetdb + ".t_name AS t_name, "
				+ budgetdb + ".t_type AS t_type, "
				+ budgetdb + ".interval_type AS interval_type, "
				+ budgetdb + ".t_amount AS money_to_spend, "
				+ DATABASE_TYPESTABLE_EXPENSES
				+ ".color_id AS color_id FROM "
				+ budgetdb + ", "
				+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
				+ budgetdb + ".interval_type = " + interval_type + " AND "
				+ budgetdb
				+ ".t_type = "
				+ DATABASE_TYPESTABLE_EXPENSES + "._id GROUP BY t_type;", null);

	}

	public Cursor fetchBudgetsForTypeList(long interval_type) {
		// One row per budget, so t_amount and money_to_spend are the same value here.
		return mDb.rawQuery("SELECT " + budgetdb + "._id AS _id, "
				+ budgetdb + ".t_amount AS t_amount, "
				+ budgetdb + ".t_name AS t_name, "
				+ budgetdb + ".t_type AS t_type, "
				+ budgetdb + ".interval_type AS interval_type, "
				+ budgetdb + ".t_amount AS money_to_spend, "
				+ DATABASE_TYPESTABLE_EXPENSES
				+ ".color_id AS color_id FROM "
				+ budgetdb + ", "
				+ DATABASE_TYPESTABLE_EXPENSES + " WHERE "
				+ budgetdb + ".interval_type = " + interval_type + " AND "
				+ budgetdb
				+ ".t_type = "
				+ DATABASE_TYPESTABLE_EXPENSES + "._id;",
				null);
	}

	public Cursor fetchAllIncomeforCSV() {
		// SELECT * over both tables gives each transaction's columns followed by its type's, so
		// two _id columns appear; transactions without a type row are left out.
		return mDb.rawQuery("SELECT * from "
				+ DATABASE_INCOMETABLE + ", "
				+ DATABASE_TYPESTABLE_INCOME
				+ " WHERE " + DATABASE_INCOMETABLE
				+ ".t_type = " + DATABASE_TYPESTABLE_INCOME
				+ "._id;", null);

	}

	public Cursor fetchAllExpensesforCSV() {
		// Expense counterpart with the same column layout and join rule.
		return mDb.rawQuery("SELECT * from "
				+ DATABASE_EXPENSESTABLE + ", "
				+ DATABASE_TYPESTABLE_EXPENSES
				+ " WHERE " + DATABASE_EXPENSESTABLE
				+ ".t_type = " + DATABASE_TYPESTABLE_EXPENSES
				+ "._id;", null);

	}
	
	

	/**
	 * Opens and migrates the MoneyDB file; SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Needed in onCreate to read the string arrays that seed the default types.
		 */
		private Context mContext;

		public static DatabaseHelper getInstance(Context context) {
			// Writes the outer class's static mDbHelper, so this and MoneyDbAdapter.getInstance
			// share one helper.
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(context.getApplicationContext());
				return mDbHelper;
			} else {
				return mDbHelper;
			}
		}

		DatabaseHelper(Context context) {
			// Every helper opens the same named file at the current schema version.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context.getApplicationContext();

		}

		/**
		 * Builds the version-1 tables, seeds type names from the resource arrays, then replays
		 * every upgrade step from 1, so a new install ends with the same schema as an upgraded
		 * one. Seeded types thus get cat_pos 0 from the column default and a null color_id.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Initially version is 1.
			db.setVersion(1);

			db.execSQL("create table " + DATABASE_EXPENSESTABLE + " ("
					+ "_id" + " integer primary key autoincrement, "
					+ "t_amount" + " real, " + "t_comment" + " text, " + "t_type"
					+ " integer not null, " + "date" + " text not null"
					+ ");");

			db.execSQL("create table " + DATABASE_INCOMETABLE + " ("
					+ "_id" + " integer primary key autoincrement, "
					+ "t_amount" + " real, " + "t_comment" + " text, " + "t_type"
					+ " integer not null, " + "date" + " text not null"
					+ ");");

			db.execSQL("create table " + DATABASE_TYPESTABLE_INCOME + " ("
					+ "_id" + " integer primary key autoincrement, "
					+ "t_name" + " text not null);");

			db.execSQL("create table " + DATABASE_TYPESTABLE_EXPENSES + " ("
					+ "_id" + " integer primary key autoincrement, "
					+ "t_name" + " text not null);");

			// One insert per array entry; only t_name is set because the version-1 types tables
			// have no other columns yet.
			int count = 0;
			String types[] = mContext.getResources().getStringArray(
					R.array.initial_types_expenses);
			while (count < types.length) {
				ContentValues newvalues = new ContentValues();
				newvalues.put("t_name", types[count]);
				db.insert(DATABASE_TYPESTABLE_EXPENSES, null, newvalues);
				count++;
			}
			count = 0;

			types = mContext.getResources().getStringArray(
					R.array.initial_types_income);
			while (count < types.length) {
				ContentValues newvalues = new ContentValues();
				newvalues.put("t_name", types[count]);
				db.insert(DATABASE_TYPESTABLE_INCOME, null, newvalues);
				count++;
			}

			// Upgrade sequentially
			db.setVersion(DATABASE_VERSION);
			// onUpgrade picks its steps from the arguments, not the stored version, so setting the
			// version first skips no step.
			this.onUpgrade(db, 1, DATABASE_VERSION);

		}

		/**
		 * Each block runs when the jump crosses its version, so an upgrade from 2 to 5 runs the
		 * steps for 3, 4 and 5 in order. ALTER errors, such as a column that already exists, are
		 * caught and logged so later steps still run; no step drops a table or column.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("MoneyDbAdapter",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion
							+ ", which will NOT destroy all old data");

			if (oldVersion < 2 && newVersion >= 2) {
				try {
					db.execSQL("ALTER TABLE " + DATABASE_TYPESTABLE_INCOME
							+ " ADD color_id integer");
				} catch (Exception e) {
					Log.d("MoneyDbAdapter", e.getStackTrace().toString());

				}
				try {
					db.execSQL("ALTER TABLE " + DATABASE_TYPESTABLE_EXPENSES
							+ " ADD color_id integer");
				} catch (Exception e) {
					Log.d("MoneyDbAdapter", e.getStackTrace().toString());

				}
			}

			if (oldVersion < 3 && newVersion >= 3) {

				// Not wrapped in try; IF NOT EXISTS makes a repeat run find the table and do
				// nothing.
				db.execSQL("create table IF NOT EXISTS " + budgetdb + " ("
						+ "_id" + " integer primary key autoincrement, "
						+ "t_amount" + " real, " + "t_name" + " text, "
						+ "t_type" + " integer not null, " + "interval_type"
						+ " integer not null" + ");");
			}

			if (oldVersion < 4 && newVersion >= 4) {
				try {
					// DEFAULT 0 gives every existing type position 0 until editTypePos renumbers
					// it, and getNextTypePosNumber then returns 1.
					db.execSQL("ALTER TABLE " + DATABASE_TYPESTABLE_INCOME
							+ " ADD cat_pos integer DEFAULT 0");
				} catch (Exception e) {
					Log.d("MoneyDbAdapter", e.getStackTrace().toString());
				}
				try {
					db.execSQL("ALTER TABLE " + DATABASE_TYPESTABLE_EXPENSES
							+ " ADD cat_pos integer DEFAULT 0");
				} catch (Exception e) {
					Log.d("MoneyDbAdapter", e.getStackTrace().toString());
				}
			}

			if (oldVersion < 5 && newVersion >= 5) {
				try {
					// Holds recurring templates; next_date_add and changed_next_date start equal
					// in createRecurringTransaction.
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_recurring"
							+ "(_id integer primary key autoincrement, "
							// type_flag is 0 for expenses or 1 for income
							+ "type_flag integer, "
							+ "is_active integer, "
							+ "t_type integer, "
							+ "t_comment text, "
							+ "t_amount real, "
							+ "interval_type integer, "
							+ "first_date text, "
							+ "changed_next_date text, "
							+ "next_date_add text);");

				} catch (Exception e) {
					Log.d("MoneyDbAdapter", e.getStackTrace().toString());
				}
			}

		}
	}

}
