/*
 * Exercises the budget tab end to end under Robolectric. Each test resets the database singletons,
 * seeds budgets and expenses directly through MoneyDbAdapter, launches the app through PinEntry
 * and moves the pager to page 4. It then clicks real views, popup items and dialog buttons,
 * calling settle() after each step so queued looper work and AsyncTasks have finished. Assertions
 * check both the stored rows and the text, colours and progress bars bound to rows, which are
 * found by their text. The recreate test checks that dialogs still deliver results after the
 * activity is rebuilt.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Fragments.BudgetListFragment;
import com.norlarix.myapps.droidwallet.Fragments.BudgetViewerFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The BUDGET tab (issue 8): add, list, view, edit, delete and filter budgets. */
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {
    /**
     * Ids of the seeded default types. The add test maps type spinner position 1 to HOUSING, and
     * the edit test reads position 0 back for a FOOD budget.
     */
    private static final long FOOD = 1, HOUSING = 2, TRANSPORT = 3;
    /**
     * Opened in setUp before any seeding, so rows exist before the activity starts and reads them.
     */
    private MoneyDbAdapter db;
    /**
     * Kept so recreate() can rebuild the same activity.
     */
    private ActivityController<TabsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared before getInstance, so the adapter is built for this test's
        // application and not a previous one.
        AppTestSupport.resetStatics();
        db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
    }

    // ---- helpers ----

    private static String dbDate(Calendar c) {
        // The yyyy-MM-dd strings passed to createExpense, taken in the default time zone like
        // Calendar.getInstance().
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String today() {
        return dbDate(Calendar.getInstance());
    }

    /** The last day of last month: outside the current monthly period. */
    private static String lastMonth() {
        // From any day, setting day 1 and then subtracting one day lands on the last day of the
        // previous month, whatever its length. An expense there never falls in the current monthly
        // period.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return dbDate(c);
    }

    private static String money(double d) {
        // Formats through the app's own currencyFormat, so expected strings match the view text
        // exactly, including sign and symbol.
        return StaticMethods.currencyFormat.format(d);
    }

    private TabsActivity openBudgetTab() {
        controller = AppTestSupport.launch();
        TabsActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        AppTestSupport.settle();
        return activity;
    }

    private BudgetListFragment budgets(TabsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BudgetListFragment) return (BudgetListFragment) f;
        }
        // Fails with a clear message rather than leaving a null to fail later.
        throw new AssertionError("no BudgetListFragment");
    }

    /**
     * Searches only children the RecyclerView has laid out, and returns the first whose text
     * equals text exactly. It returns null when none match, which the tests use to assert that a
     * row is absent.
     */
    private static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) return row;
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private RecyclerView parentList(TabsActivity activity) {
        // Both lists are looked up under BudgetListFragment's view, so the viewer's recycler is
        // reached through the same root.
        return budgets(activity).getView().findViewById(R.id.header_list);
    }

    private RecyclerView viewerList(TabsActivity activity) {
        return budgets(activity).getView().findViewById(R.id.transaction_recycler);
    }

    /** Clicks the interval row, which opens BudgetViewerFragment with that interval's budgets. */
    private RecyclerView openInterval(TabsActivity activity, String interval) {
        // Throws NullPointerException if no row carries that interval title.
        row(parentList(activity), R.id.budget_item_title, interval).performClick();
        AppTestSupport.settle();
        return viewerList(activity);
    }

    /** Clicks a budget row of the viewer and picks the popup item (0 edit, 1 delete). */
    private void popup(TabsActivity activity, String budgetName, int itemId) {
        RecyclerView list = viewerList(activity);
        View row = row(list, R.id.budget_name, budgetName);
        // The row click shows the holder's PopupMenu. performIdentifierAction then fires the item
        // by id directly, with no tap on the popup.
        row.performClick();
        BudgetViewerFragment.BudgetRecyclerAdapter.ViewHolder holder =
                (BudgetViewerFragment.BudgetRecyclerAdapter.ViewHolder) list.getChildViewHolder(row);
        holder.pop.getMenu().performIdentifierAction(itemId, 0);
        AppTestSupport.settle();
    }

    private View addForm(TabsActivity activity) {
        // A null result means the add or edit form is not showing; the save test relies on that to
        // see the form close.
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("ADD_BUDGET_FRAG");
        assertNotNull("add budget form shown", form);
        return form.getView();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppTestSupport.settle();
    }

    private static AlertDialog dialog(TabsActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        // The cast holds because the dialog fragments used here build androidx AlertDialogs.
        return (AlertDialog) f.getDialog();
    }

    /** The decor action bar, whose menu holds the items the tab's fragment adds. */
    private static Toolbar actionBar(TabsActivity activity) {
        // Menu item id 0 is the filter action; the tests fire it with performIdentifierAction(0,
        // 0).
        return activity.findViewById(androidx.appcompat.R.id.action_bar);
    }

    private int budgetCount() {
        // Counts budgets over every interval, unlike the per-interval cursors.
        return db.getBudgetListCount();
    }

    // ---- jobs ----

    @Test
    public void addBudgetWithCalculatorRefusingEmptyFields() {
        TabsActivity activity = openBudgetTab();
        click(budgets(activity).getView(), R.id.fab_add_button);
        View form = addForm(activity);

        // With both fields empty, with only a name, and with an unparsable "1..2", save shows a
        // toast and stores nothing.
        click(form, R.id.save_button);
        assertEquals("Enter both the Amount and Name", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.budget_edit_name)).setText("Rent");
        click(form, R.id.save_button);
        assertEquals("Enter both the Amount and Name", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.budget_edit_amount)).setText("1..2");
        click(form, R.id.save_button);
        assertEquals("Amount is not a number, enter a valid amount", ShadowToast.getTextOfLatestToast());
        assertEquals(0, budgetCount());

        ((TextView) form.findViewById(R.id.budget_edit_amount)).setText("20.0");

        ((Spinner) form.findViewById(R.id.budget_type_spinner)).setSelection(1); // Housing
        ((Spinner) form.findViewById(R.id.budget_interval_spinner)).setSelection(4); // Monthly
        // Lets the spinner selection callbacks run, including the one that sets the type colour
        // box.
        AppTestSupport.settle();
        Cursor types = db.getAllTypes(0);
        types.moveToPosition(1);
        // Layer 1 of the TransitionDrawable is the colour the box moves to; it must equal color_id
        // of the second type row, the one the spinner now shows.
        TransitionDrawable box = (TransitionDrawable) form.findViewById(R.id.type_color).getBackground();
        assertEquals(types.getInt(types.getColumnIndexOrThrow("color_id")), ((ColorDrawable) box.getDrawable(1)).getColor());
        types.close();
        click(form, R.id.save_button);

        // Exactly one monthly row holds the name, amount and HOUSING type that were entered.
        Cursor c = db.fetchBudgetsForTypeList(DateRange.MONTHLY);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Rent", c.getString(c.getColumnIndexOrThrow("t_name")));
        assertEquals(20.0, c.getDouble(c.getColumnIndexOrThrow("t_amount")), 0.001);
        assertEquals(HOUSING, c.getLong(c.getColumnIndexOrThrow("t_type")));
        c.close();
        // A successful save removes the form fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ADD_BUDGET_FRAG"));
        View row = row(parentList(activity), R.id.budget_item_title, "Monthly");
        assertNotNull("Monthly row listed", row);
        assertEquals(money(20), text(row, R.id.budget_table_total));
        // The count text is "N budgets" with no singular form.
        assertEquals("1 budgets", text(row, R.id.budget_total));
    }

    @Test
    public void listSumsSpentInPeriodAndViewerShowsProgress() {
        db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        db.createBudget(50, "Home", HOUSING, DateRange.MONTHLY);
        db.createBudget(20, "Bus", TRANSPORT, DateRange.WEEKLY);
        db.createExpense(40, FOOD, today(), "in");
        db.createExpense(500, FOOD, lastMonth(), "out");
        db.createExpense(70, HOUSING, today(), "over");
        db.createExpense(20, TRANSPORT, today(), "all spent");
        // Seeded sums: the monthly budgets total 100 + 50 = 150. Monthly spend is 40 + 70 = 110,
        // because the 500 dated last month falls outside the period. What is left is 150 - 110 =
        // 40. Weekly has 20 budgeted and 20 spent, leaving 0.
        TabsActivity activity = openBudgetTab();

        View monthly = row(parentList(activity), R.id.budget_item_title, "Monthly");
        assertEquals(money(150), text(monthly, R.id.budget_table_total));
        assertEquals(money(110), text(monthly, R.id.budget_table_spent));
        assertEquals(money(40), text(monthly, R.id.budget_table_to_spend));
        // A positive amount left is shown in green.
        assertEquals(Color.GREEN, ((TextView) monthly.findViewById(R.id.budget_table_to_spend)).getCurrentTextColor());
        assertEquals("2 budgets", text(monthly, R.id.budget_total));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yyyy");
        // The period runs from the first to the last day of the current month, shown as
        // MM/dd/yyyy.
        assertEquals(shown.format(c.getTime()), text(monthly, R.id.budget_start_date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(shown.format(c.getTime()), text(monthly, R.id.budget_end_date));

        View weekly = row(parentList(activity), R.id.budget_item_title, "Weekly");
        assertEquals(money(0), text(weekly, R.id.budget_table_to_spend));
        // Exactly zero left is already shown in red, like an overspend.
        assertEquals(Color.RED, ((TextView) weekly.findViewById(R.id.budget_table_to_spend)).getCurrentTextColor());

        RecyclerView viewer = openInterval(activity, "Monthly");
        // Only the two monthly budgets appear in the viewer; the weekly one is excluded.
        assertEquals(2, viewer.getChildCount());
        View food = row(viewer, R.id.budget_name, "Groceries");
        assertEquals(money(100), text(food, R.id.b_total));
        assertEquals(money(40), text(food, R.id.b_spent));
        // Groceries: 100 - 40 = 60 left, and the bar shows 40 of 100 as primary progress.
        assertEquals(money(60), text(food, R.id.b_tospend));
        ProgressBar bar = food.findViewById(R.id.budget_progress);
        assertEquals(100, bar.getMax());
        assertEquals(40, bar.getProgress());
        assertEquals(0, bar.getSecondaryProgress());
        View home = row(viewer, R.id.budget_name, "Home");
        // Home: 50 - 70 = -20 left, in red. An overspent budget shows no primary progress and a
        // full secondary bar instead.
        assertEquals(money(-20), text(home, R.id.b_tospend));
        assertEquals(Color.RED, ((TextView) home.findViewById(R.id.b_tospend)).getCurrentTextColor());
        bar = home.findViewById(R.id.budget_progress);
        assertEquals(0, bar.getProgress());
        assertEquals(50, bar.getMax());
        assertEquals(50, bar.getSecondaryProgress()); // ProgressBar caps it at max: a full bar
    }

    /** The viewer is refilled without animation when it opens again for another interval. */
    @Test
    public void viewerFollowsTheIntervalOpenedNext() {
        db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        db.createBudget(50, "Home", HOUSING, DateRange.MONTHLY);
        db.createBudget(20, "Bus", TRANSPORT, DateRange.WEEKLY);
        TabsActivity activity = openBudgetTab();

        // Opening Weekly, then Monthly, then Weekly again checks that the viewer shows only the
        // interval opened last (1, 2, then 1 rows), not rows kept from before.
        assertEquals(1, openInterval(activity, "Weekly").getChildCount());
        // Back closes the viewer and returns to the interval list before the next interval is
        // opened.
        activity.onBackPressed();
        AppTestSupport.settle();
        RecyclerView viewer = openInterval(activity, "Monthly");
        assertEquals(2, viewer.getChildCount());
        assertNotNull(row(viewer, R.id.budget_name, "Groceries"));
        assertNotNull(row(viewer, R.id.budget_name, "Home"));
        activity.onBackPressed();
        AppTestSupport.settle();
        viewer = openInterval(activity, "Weekly");
        assertEquals(1, viewer.getChildCount());
        assertNotNull(row(viewer, R.id.budget_name, "Bus"));
    }

    @Test
    public void editBudgetFromViewerPopup() {
        long id = db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        TabsActivity activity = openBudgetTab();
        openInterval(activity, "Monthly");
        // Item 0 opens the same form used for adding, filled from the chosen budget.
        popup(activity, "Groceries", 0);

        View form = addForm(activity);
        TextView name = form.findViewById(R.id.budget_edit_name);
        TextView amount = form.findViewById(R.id.budget_edit_amount);
        assertEquals("Groceries", name.getText().toString());
        // "100.0" is the stored double as the form prints it.
        assertEquals("100.0", amount.getText().toString());
        assertEquals(0, ((Spinner) form.findViewById(R.id.budget_type_spinner)).getSelectedItemPosition());
        // Position 0 is FOOD and position 4 is Monthly, matching the type and interval of the
        // seeded budget.
        assertEquals(4, ((Spinner) form.findViewById(R.id.budget_interval_spinner)).getSelectedItemPosition());
        name.setText("Food");
        amount.setText("75");
        click(form, R.id.save_button);

        Cursor c = db.fetchBudgetsForTypeList(DateRange.MONTHLY);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The same _id shows that the edit updated the row instead of inserting a new one.
        assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
        assertEquals("Food", c.getString(c.getColumnIndexOrThrow("t_name")));
        assertEquals(75.0, c.getDouble(c.getColumnIndexOrThrow("t_amount")), 0.001);
        c.close();
        // The open viewer reloads after the save and shows the new name and total.
        View row = row(viewerList(activity), R.id.budget_name, "Food");
        assertNotNull("viewer shows the edited budget", row);
        assertEquals(money(75), text(row, R.id.b_total));
    }

    @Test
    public void deleteBudgetFromViewerPopup() {
        db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        db.createBudget(50, "Home", HOUSING, DateRange.MONTHLY);
        TabsActivity activity = openBudgetTab();
        openInterval(activity, "Monthly");

        popup(activity, "Home", 1);
        // Cancel reaches the dialog's listener but deletes nothing; both budgets remain.
        dialog(activity, "DELETE_DIALOG_BUDGET").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle();
        assertEquals(2, budgetCount());

        popup(activity, "Home", 1);
        // Delete removes Home from the database, from the viewer and from the Monthly total, which
        // drops from 150 to 100.
        dialog(activity, "DELETE_DIALOG_BUDGET").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals(1, budgetCount());
        RecyclerView viewer = viewerList(activity);
        assertEquals(1, viewer.getChildCount());
        assertNull(row(viewer, R.id.budget_name, "Home"));
        assertEquals(money(100), text(row(parentList(activity), R.id.budget_item_title, "Monthly"), R.id.budget_table_total));
    }

    /** The delete and filter dialogs still reach the list after the activity is re-created (rotation). */
    @Test
    public void dialogsWorkAfterRecreate() {
        db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        db.createBudget(20, "Bus", TRANSPORT, DateRange.WEEKLY);
        TabsActivity activity = openBudgetTab();
        openInterval(activity, "Monthly");
        popup(activity, "Groceries", 1);

        // The delete dialog comes back from the fragment manager by its tag. Its positive button
        // must still reach the list, which holds only when the listener is set again on the new
        // instance.
        activity = recreate();
        dialog(activity, "DELETE_DIALOG_BUDGET").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals(1, budgetCount());

        activity.onBackPressed();
        AppTestSupport.settle();
        // Back to the interval list, then item id 0 opens the filter dialog before the second
        // recreate.
        actionBar(activity).getMenu().performIdentifierAction(0, 0);
        AppTestSupport.settle();
        activity = recreate();
        // Position 5 is Monthly once the "all" row shifts everything by one. Groceries was deleted
        // above, so Monthly has no budgets and the filtered list is empty.
        dialog(activity, "DIALOG_DATE_RANGE_BUDGET").getListView().performItemClick(null, 5, 5); // Monthly
        AppTestSupport.settle();
        assertEquals(0, parentList(activity).getChildCount());
    }

    private TabsActivity recreate() {
        // Rebuilds the activity and its fragments; earlier activity and view references are stale
        // afterwards, so callers use the returned instance.
        controller.recreate();
        AppTestSupport.settle();
        return controller.get();
    }

    @Test
    public void filterShowsOneIntervalWithAllRowFirst() {
        db.createBudget(100, "Groceries", FOOD, DateRange.MONTHLY);
        db.createBudget(20, "Bus", TRANSPORT, DateRange.WEEKLY);
        TabsActivity activity = openBudgetTab();
        Toolbar toolbar = actionBar(activity);

        toolbar.getMenu().performIdentifierAction(0, 0);
        AppTestSupport.settle();
        ListView choices = dialog(activity, "DIALOG_DATE_RANGE_BUDGET").getListView();
        // With the "all" row first, "Overall" sits at index 0 and is preselected while no filter
        // is set.
        assertEquals("Overall", choices.getAdapter().getItem(0));
        assertEquals(0, choices.getCheckedItemPosition());
        choices.performItemClick(null, 5, 5); // Monthly, after the "all" row
        AppTestSupport.settle();
        RecyclerView list = parentList(activity);
        // Filtering to Monthly leaves only its row, although Weekly also has a budget.
        assertEquals(1, list.getChildCount());
        assertNotNull(row(list, R.id.budget_item_title, "Monthly"));

        toolbar.getMenu().performIdentifierAction(0, 0);
        AppTestSupport.settle();
        choices = dialog(activity, "DIALOG_DATE_RANGE_BUDGET").getListView();
        // Reopening the filter preselects the last choice, at its shown-list index 5.
        assertEquals(5, choices.getCheckedItemPosition());
        choices.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        // Choosing the "all" row lists both intervals again.
        assertEquals(2, parentList(activity).getChildCount());
    }
}
