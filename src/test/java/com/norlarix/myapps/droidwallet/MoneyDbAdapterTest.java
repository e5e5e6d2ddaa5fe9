package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The database as the first commit builds it: schema, seeded categories, transactions and totals. */
@RunWith(RobolectricTestRunner.class)
public class MoneyDbAdapterTest {
    private Context context;
    private MoneyDbAdapter db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        db = MoneyDbAdapter.getInstance(context).open();
    }

    private List<String> names(int type) {
        List<String> names = new ArrayList<>();
        Cursor c = db.getAllTypes(type);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("t_name")));
        return names;
    }

    private long id(int type, String name) {
        Cursor c = db.getAllTypes(type);
        c.moveToPosition(names(type).indexOf(name));
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    private static double sum(Cursor c) {
        return c.getDouble(c.getColumnIndexOrThrow("t_amount"));
    }

    @Test
    public void schemaSeedsCategoriesAndHoldsEveryTable() {
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.initial_types_expenses)), names(0));
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.initial_types_income)), names(1));
        // The upgrade steps add color_id and cat_pos to the seeded types, and the budget and recurring tables.
        long food = id(0, "Food");
        assertTrue(db.editTypeColor(food, 0xFF123456, 0));
        assertEquals(0xFF123456, db.getTypeColor(food, 0));
        assertEquals(1, db.getNextTypePosNumber(0));
        assertTrue(db.createBudget(100, "Groceries", food, 4) > 0);
        assertEquals(1, db.getBudgetListCount());
        assertTrue(db.createRecurringTransaction(4, "2024-05-01", "2024-06-01", "rent", 500, food, 0) > 0);
        assertEquals(1, db.getRecurringListCount(0));
    }

    @Test
    public void totalsForDateRangeAndOverall() {
        long food = id(0, "Food"), housing = id(0, "Housing");
        db.createExpense(100, housing, "2024-02-29", "before");
        db.createExpense(10.5, food, "2024-03-01", "first day");
        db.createExpense(20, housing, "2024-03-31", "last day");
        db.createExpense(5, food, "2024-04-01", "after");
        db.createIncome(1000, id(1, "Salary"), "2024-03-15", "pay");
        db.createIncome(50, id(1, "Other"), "2024-04-02", "gift");

        // Range ends are inclusive.
        assertEquals(30.5, sum(db.computeTotalExpensesForDateRange("2024-03-01", "2024-03-31", "", "")), 1e-9);
        assertEquals(1000, sum(db.computeTotalIncomeForDateRange("2024-03-01", "2024-03-31", "", "")), 1e-9);
        assertEquals(135.5, sum(db.computeTotalExpenses()), 1e-9);
        assertEquals(1050, sum(db.computeTotalIncome()), 1e-9);
        // Up to a date, as the overview's "up to today" rows read them.
        assertEquals(130.5, sum(db.computeTotalExpenses("2024-03-31")), 1e-9);
        assertEquals(1000, sum(db.computeTotalIncome("2024-04-01")), 1e-9);
    }
}
