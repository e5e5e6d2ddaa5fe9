/*
 * Robolectric tests drive the expense and income tabs of TabsActivity. Each test seeds rows
 * through the MoneyDbAdapter singleton or fills the add form, launches the activity on a tab, and
 * clicks, touches and picks from menus and popups. It then compares database rows, list row texts
 * and the header total with expected strings. The shared fields controller, activity, fm and tab
 * are set by launchTab and replaced by restoreAfterProcessDeath, so launchTab must run before any
 * helper that reads tab or fm. Expected text is built with the app's own StaticMethods formats, so
 * amounts and dates are matched in whatever form the app shows them.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.*;
import static java.util.Arrays.asList;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.*;
import android.os.Bundle;
import android.os.Parcel;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Classes.TransactionType;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import static com.norlarix.myapps.droidwallet.AppTestSupport.settle;

/** Issue 6: the expense and income tabs, the add form and the transactions' popup. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Reopened in every setUp; tests seed rows through it and read them back with dbRows.
     */
    private MoneyDbAdapter db;
    private ActivityController<TabsActivity> controller;
    /**
     * Replaced whenever the activity is recreated, so helpers always look views up in the live
     * instance.
     */
    private TabsActivity activity;
    private FragmentManager fm;
    /**
     * The tab fragment whose "type" argument matches the tab launched: 0 for expenses, 1 for
     * income.
     */
    private ExpenseListFragment tab;
    /** A day of this month other than today, and its neighbour: both inside the monthly range. */
    private final int dayA = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;

    @Before
    public void setUp() throws Exception {
        // Static state is cleared before the adapter is opened, so nothing cached by an earlier
        // test reaches this one.
        AppTestSupport.resetStatics();
        StaticMethods.destroyStaticVariables();
        db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void addExpenseWithDatePickerAndCalculator() throws Exception {
        launchTab(0);
        openForm();
        ((Spinner) formView(R.id.transaction_type_spinner)).setSelection(2); // Transportation
        settle();
        pickDate(dayA);
        click(formView(R.id.add_tran_calculator));
        Fragment calc = fm.findFragmentByTag("Calculator_Tag");
        // Pressing 1, 2, +, 3 and done computes 12 + 3 = 15, which the form shows as "15.0".
        for (int id : new int[] {R.id.calc_1, R.id.calc_2, R.id.calc_add, R.id.calc_3, R.id.calc_done})
            calc.getView().findViewById(id).performClick();
        settle();
        assertEquals("15.0", text(formView(R.id.transaction_edit_amount)));
        type(R.id.transaction_edit_comment, "bus");
        save();

        assertEquals(asList("15.0 " + day(dayA) + " bus"), dbRows(3, 0));
        assertEquals(asList(row("Transportation", 15, 1)), parentRows());
        assertEquals(money(15), headerTotal());
    }

    @Test
    public void incomeFormRefusesEmptyAndInvalidAmount() throws Exception {
        launchTab(1);
        openForm();
        // The first save has an empty amount, the second has "1.2.3", which is not a number;
        // neither may write a row.
        save();
        assertEquals("Please make sure to enter the transaction AMOUNT!", ShadowToast.getTextOfLatestToast());
        type(R.id.transaction_edit_amount, "1.2.3");
        save();
        assertEquals("Please make sure transaction amount is an actual number.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dbRows(1, 1).size());
        type(R.id.transaction_edit_amount, "7");
        save();
        // No date was picked and no note typed, so the row gets today's date and an empty comment,
        // hence the trailing space.
        assertEquals(asList("7.0 " + today() + " "), dbRows(1, 1));
        assertEquals(asList(row("Salary", 7, 1)), parentRows());
    }

    @Test
    public void listByCategoryOpensRowsAndArrowsMoveTheRange() throws Exception {
        seedExpenses();
        launchTab(0);
        // Food sums lunch 10 and snack 5 over two rows, Housing has rent 100, and last month's 7
        // is outside the range, so the total is 115.
        assertEquals(asList(row("Food", 15, 2), row("Housing", 100, 1)), parentRows());
        assertEquals(money(115), headerTotal());

        // Opening a category narrows the header total to that category's rows, here Food's 15.
        openRow(0);
        assertEquals(asList(money(10) + " lunch", money(5) + " snack"), rowTexts(childList(), R.id.bl_amount, R.id.bl_comment));
        assertEquals(money(15), headerTotal());
        activity.onBackPressed();
        settle();

        // One press back moves the range to last month, where only the seeded "old" row of 7
        // falls.
        arrow(R.id.expense_minus);
        assertEquals(asList(row("Food", 7, 1)), parentRows());
        assertEquals(money(7), headerTotal());
        arrow(R.id.expense_plus);
        assertEquals(money(115), headerTotal());
        // A press the parent takes over ends in a cancel: the arrow lets go after one step back.
        View minus = tab.getView().findViewById(R.id.expense_minus);
        minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertFalse(minus.isPressed());
        settle(); // a repeat still running would keep stepping back here
        assertEquals(money(7), headerTotal());
    }

    @Test
    public void listByDateAndSearch() throws Exception {
        seedExpenses();
        launchTab(0);
        select(menuItem(0));
        // Grouping by date puts lunch 10 and rent 100 on dayA (110, two rows) and snack 5 on the
        // next day.
        clickListRow(dialog("FILTER_DIALOG_EXPENSE"), 0); // By Date
        assertEquals(asList(row(shown(day(dayA)), 110, 2),
                row(shown(day(dayA + 1)), 5, 1)), parentRows());

        // Item id 24 of the options menu carries the SearchView; menuItem fails first if it is
        // hidden.
        SearchView search = (SearchView) menuItem(24).getActionView();
        search.setQuery("rent", false);
        settle();
        assertEquals(asList(row(shown(day(dayA)), 100, 1)), parentRows());
        search.setQuery("", false); // a cleared search shows every row again
        settle();
        assertEquals(asList(row(shown(day(dayA)), 110, 2), row(shown(day(dayA + 1)), 5, 1)), parentRows());
        // Date text typed with '/' is looked up with '-': "MM/dd" finds the stored yyyy-MM-dd.
        search.setQuery(day(dayA + 1).substring(5).replace('-', '/'), false);
        settle();
        assertEquals(asList(row(shown(day(dayA + 1)), 5, 1)), parentRows());
        assertEquals(money(5), headerTotal());

        // A day's rows show the category above the note; edit and repeat keep the note alone.
        openRow(0);
        // Under date grouping the comment view holds the category name and the note on two lines.
        assertEquals(asList("Food\nsnack"), rowTexts(childList(), R.id.bl_comment));
        // Popup item 2 adds a copy dated today straight away, so Food's stored rows become lunch,
        // snack, old and the copy at index 3.
        popup(childList(), 0, 2);
        assertEquals("5.0 " + today() + " snack", dbRows(1, 0).get(3));
        // Item 0 opens the edit form, whose comment field holds the note without the category
        // line.
        popup(childList(), 0, 0);
        assertEquals("snack", text(formView(R.id.transaction_edit_comment)));
    }

    @Test
    public void editAndDeleteIncomeFromThePopup() throws Exception {
        db.createIncome(1000, 1L, day(dayA), "pay");
        db.createIncome(50, 2L, day(dayA), "bonus");
        launchTab(1);
        // Salary's 1000 sorts above Other's 50, so position 1 is Other.
        openRow(1); // Other
        popup(childList(), 0, 0);
        assertEquals("Other", category());
        type(R.id.transaction_edit_amount, "60");
        save();
        // The edit changes the amount in place and keeps the date and note, leaving one row.
        assertEquals(asList("60.0 " + day(dayA) + " bonus"), dbRows(2, 1));
        assertEquals(asList(money(60) + " bonus"), rowTexts(childList(), R.id.bl_amount, R.id.bl_comment));

        popup(childList(), 0, 3);
        // Delete first asks for confirmation; only the positive button removes the row.
        click(((AlertDialog) dialog("INCOME_OK_CANCEL").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, dbRows(2, 1).size());
        assertEquals(asList(row("Salary", 1000, 1)), parentRows());
    }

    @Test
    public void repeatAndRepeatTodayFromThePopup() throws Exception {
        db.createExpense(20, 3L, day(dayA), "train");
        launchTab(0);
        openRow(0);
        // Item 1 opens the form filled from the row but dated today, so saving adds a second row
        // instead of changing the first.
        popup(childList(), 0, 1);
        assertEquals("Transportation", category());
        assertEquals("20.0", text(formView(R.id.transaction_edit_amount)));
        assertEquals(shown(today()), text(formView(R.id.transaction_date)));
        save();
        assertEquals(asList("20.0 " + day(dayA) + " train", "20.0 " + today() + " train"), dbRows(3, 0));

        // Repeat-today writes the third row with no form in between.
        popup(childList(), 0, 2);
        assertEquals(3, dbRows(3, 0).size());
        // The copy is added at the end of the open list, dated today.
        RecyclerView list = childList();
        // Scrolling makes position 2 bound, since findViewHolderForAdapterPosition returns only
        // laid-out holders.
        list.scrollToPosition(2);
        settle();
        assertEquals(shown(today()), text(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bl_date)));
    }

    @Test
    public void changeCategoryColourFromTheRowMenu() throws Exception {
        db.createExpense(10, 1L, day(dayA), "lunch");
        launchTab(0);
        RecyclerView.ViewHolder row = parentHolder(0);
        // Read before the change, so the test can check that the picked swatch really differs.
        int before = db.getTypeColor(1, 0);
        click(row.itemView.findViewById(R.id.more_menu));
        // Menu.FIRST in the row's popup opens the colour picker tagged "color_picker".
        popupMenu(row).performIdentifierAction(Menu.FIRST, 0);
        settle();
        DialogFragment picker = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("color_picker");
        ViewGroup grid = (ViewGroup) ((ViewGroup) picker.getDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // First swatch of the grid's second row; its GradientDrawable colour is what should be
        // saved.
        View swatch = ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
        int chosen = ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
        assertTrue(chosen != before);
        click(swatch);

        assertEquals(chosen, db.getTypeColor(1, 0));
        assertEquals("Category: Food updated.", ShadowToast.getTextOfLatestToast());
        // The header dot is a TransitionDrawable whose layer 1 carries the new colour once the
        // change is applied.
        TransitionDrawable dot = (TransitionDrawable) row.itemView.findViewById(R.id.header_line_holder).getBackground();
        assertEquals(chosen, ((ShapeDrawable) dot.getDrawable(1)).getPaint().getColor());
    }

    @Test
    public void recurringTransactionFromTheFormIsStoredWithItsNextDate() throws Exception {
        launchTab(0);
        openForm();
        pickDate(dayA);
        type(R.id.transaction_edit_amount, "30");
        type(R.id.transaction_edit_comment, "gym");
        formView(R.id.recurring_check_box).performClick();
        settle();
        // Ticking the box opens the "date_range" dialog, where row 4 is the monthly interval.
        clickListRow(dialog("date_range"), 4); // Monthly
        Calendar next = Calendar.getInstance();
        // dayA is 1 or 2, so setting it and adding one month never rolls past a month end; for
        // dayA 1 in May, the next date is 1 June.
        next.set(Calendar.DAY_OF_MONTH, dayA);
        next.add(Calendar.MONTH, 1);
        String nextDate = StaticMethods.inDate.format(next.getTime());
        save();

        // A far-future cut-off returns every stored recurring entry, so exactly one is expected.
        Cursor c = db.getRecurringTransactionsForAutoAdd("9999-12-31");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(asList("" + DateRange.getIntervalFlag(4), day(dayA), nextDate, "gym", "0"), asList(col(c, "interval_type"),
                col(c, "first_date"), col(c, "next_date_add"), col(c, "t_comment"), col(c, "type_flag")));
        c.close();
        // Besides the recurring record, the first occurrence is stored as an ordinary expense on
        // the picked day.
        assertEquals(asList("30.0 " + day(dayA) + " gym"), dbRows(1, 0));
    }

    @Test
    public void editAfterTheStateWasSavedUpdatesTheSameTransaction() throws Exception {
        db.createExpense(10, 1L, day(dayA), "lunch");
        db.createExpense(40, 2L, day(dayA), "rent");
        launchTab(0);
        // Food's 10 sorts above Housing's 40, so position 1 is Housing.
        openRow(1); // Housing
        popup(childList(), 0, 0);
        // The form is still open when the state is saved; saving afterwards must update the rent
        // row, not add a new one.
        restoreAfterProcessDeath();
        type(R.id.transaction_edit_amount, "45");
        save();
        assertEquals(asList("45.0 " + day(dayA) + " rent"), dbRows(2, 0));
    }

    /**
     * Day 1 of last month always falls outside the current monthly range, and dayA + 1 is at most
     * 3, so it stays in this month.
     */
    private void seedExpenses() {
        db.createExpense(10, 1L, day(dayA), "lunch");
        db.createExpense(5, 1L, day(dayA + 1), "snack");
        db.createExpense(100, 2L, day(dayA), "rent");
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        db.createExpense(7, 1L, StaticMethods.inDate.format(last.getTime()), "old");
    }

    private void launchTab(int type) {
        controller = AppTestSupport.launch();
        activity = controller.get();
        fm = activity.getSupportFragmentManager();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(type + 1);
        settle();
        // If no fragment matches, tab keeps its old value, and later helpers then read the wrong
        // tab.
        for (Fragment f : fm.getFragments())
            if (f instanceof ExpenseListFragment && f.getArguments().getInt("type") == type)
                tab = (ExpenseListFragment) f;
    }

    /** Saves the state as the system does before killing the process, and starts again from it. */
    private void restoreAfterProcessDeath() {
        Bundle state = new Bundle();
        // The old activity goes through pause, stop and saveInstanceState, then is destroyed, as
        // on a process kill.
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // A parcel round trip makes the bundle keep only what can truly be written out, as the
        // system would keep it.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle rebuild the app's own parcelable classes.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        controller = Robolectric.buildActivity(TabsActivity.class, activity.getIntent()).setup(restored);
        activity = controller.get();
        fm = activity.getSupportFragmentManager();
        settle();
    }

    private static void click(View v) {
        // performClick returns true only when a click listener was attached and run, so a dead
        // button fails here.
        assertTrue(v.performClick());
        settle();
    }

    private void openForm() {
        click(tab.getView().findViewById(R.id.fab_add_button));
    }

    private void openRow(int position) {
        click(parentHolder(position).itemView.findViewById(R.id.trans_item_relative_layout));
    }

    /**
     * The text is set directly, so no key events or IME actions take place.
     */
    private void type(int id, String text) {
        ((TextView) formView(id)).setText(text);
    }

    private void save() {
        click(formView(R.id.save_button));
    }

    private String category() {
        return ((TransactionType) ((Spinner) formView(R.id.transaction_type_spinner)).getSelectedItem()).name;
    }

    private View formView(int id) {
        Fragment form = fm.findFragmentByTag("ADD_TRAN_FRAG");
        // Fails with a clear message when the add form fragment is not open, instead of a
        // NullPointerException.
        assertNotNull("add form open", form);
        return form.getView().findViewById(id);
    }

    private void pickDate(int dayOfMonth) throws Exception {
        // The date field reacts to a touch ending in ACTION_UP, not to a click, so a plain
        // performClick would not open the picker.
        formView(R.id.transaction_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        DatePickerDialog picker = (DatePickerDialog) dialog("date_picker").getDialog();
        Calendar c = Calendar.getInstance();
        // Only the day changes; year and month stay current, so the date lands inside the monthly
        // range.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), dayOfMonth);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(shown(day(dayOfMonth)), text(formView(R.id.transaction_date)));
    }

    private void arrow(int id) {
        View v = tab.getView().findViewById(id);
        // A down followed at once by an up makes a single step, with no repeat left running.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /** Builds the options menu as the activity does and checks the item is shown. */
    private MenuItem menuItem(int id) {
        // A fresh menu is built on every call, so visibility reflects the activity's state at that
        // moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item " + id + " shown", item.isVisible());
        return item;
    }

    private void select(MenuItem item) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    private static void clickListRow(DialogFragment dialog, int row) {
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The item view is made fresh from the adapter, because the dialog's list may have no
        // laid-out children.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        settle();
    }

    private RecyclerView.ViewHolder parentHolder(int position) {
        return ((RecyclerView) tab.getView().findViewById(R.id.header_list)).findViewHolderForAdapterPosition(position);
    }

    private List<String> parentRows() {
        // Each row reads "name total count"; row() builds the same shape, ending in "
        // transactions".
        return rowTexts(tab.getView().findViewById(R.id.header_list), R.id.header_name, R.id.header_total, R.id.header_transaction_count);
    }

    private RecyclerView childList() {
        Fragment viewer = tab.getChildFragmentManager().findFragmentById(R.id.category_viewer_fragment_expenses);
        assertTrue("transaction list shown", viewer.isVisible());
        return viewer.getView().findViewById(R.id.transaction_recycler);
    }

    private static List<String> rowTexts(RecyclerView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids)
                row.append(row.length() > 0 ? " " : "").append(text(list.getChildAt(i).findViewById(id)));
            rows.add(row.toString());
        }
        return rows;
    }

    /** Clicks a child row, which opens its popup, and picks the popup item with that id. */
    private static void popup(RecyclerView list, int position, int itemId) throws Exception {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        click(holder.itemView);
        popupMenu(holder).performIdentifierAction(itemId, 0);
        settle();
    }

    private static Menu popupMenu(RecyclerView.ViewHolder holder) throws Exception {
        // The holder keeps its PopupMenu in the private field "pop", so reflection is the only way
        // to reach its items.
        Field pop = holder.getClass().getDeclaredField("pop");
        pop.setAccessible(true);
        return ((PopupMenu) pop.get(holder)).getMenu();
    }

    private String headerTotal() {
        return text(tab.getView().findViewById(R.id.list_header_total));
    }

    /** Rows of one category, as "amount date comment", in the order stored. */
    private List<String> dbRows(long typeId, int type) {
        Cursor c = db.fetchAllTransactionsForType(typeId, type);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getDouble(c.getColumnIndex("t_amount")) + " " + col(c, "date") + " " + col(c, "t_comment"));
        c.close();
        return rows;
    }

    private static String col(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String row(String name, double amount, int count) {
        // For example, ("Food", 15, 2) gives the formatted 15 between "Food" and "2 transactions".
        return name + " " + money(amount) + " " + count + " transactions";
    }

    private static String money(double amount) {
        return StaticMethods.currencyFormat.format(amount);
    }

    private static String day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Only the day is set, so the result is in the current month and year, in the database
        // date format.
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return StaticMethods.inDate.format(c.getTime());
    }

    private static String today() {
        return StaticMethods.inDate.format(Calendar.getInstance().getTime());
    }

    private static String shown(String dbDate) throws Exception {
        // Turns a stored date into the form the date views show, by parsing with inDate and
        // formatting with outDate.
        return StaticMethods.outDate.format(StaticMethods.inDate.parse(dbDate));
    }
}
