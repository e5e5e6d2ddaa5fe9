/*
 * Exercises the ManageCategories screen as a user reaches it, either from the add form on the
 * Expense tab or from a Settings row, and checks what its list shows as well as what the database
 * and the add form's category spinner hold afterwards. Each test resets static state and opens the
 * shared MoneyDbAdapter; the helpers then launch TabsActivity, build each started activity by hand
 * from its intent, tap rows and dialog items by index, and pass a finished screen's result back to
 * its caller through returnTo. The tabs, settings and started fields carry that chain between
 * helpers, so returnTo works only after one of the open helpers has set them.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Fragments.AddTransactionFragment;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.OverviewFragment;
import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.dialogs.ColorPickerDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 10: ManageCategories, opened from the add form (menu 27) and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ManageCategoriesTest {
    /** The colours TabsActivity gives the first categories on the first run. */
    private static final int[] PALETTE = {Color.rgb(15, 186, 255), Color.rgb(0, 255, 0), Color.rgb(48, 244, 255)};
    /**
     * The expense categories in their starting order; the add, delete and reorder tests compare
     * the list against it.
     */
    private static final List<String> EXPENSES = Arrays.asList("Food", "Housing", "Transportation", "Utilities", "Entertainment", "Other");

    private MoneyDbAdapter db;
    private TabsActivity tabs;
    private SettingsFragmentHolder settings;
    /**
     * The intent that started ManageCategories; returnTo hands it back with the result so the
     * caller can match it to its request.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        // The adapter is shared, so opening it here lets tests write rows before any screen is
        // launched.
        if (!db.isOpen()) db.open();
    }

    @Test
    public void listsCategoriesWithColoursInEachSortOrder() {
        long bonus = db.createType("bonus", 0, db.getNextTypePosNumber(1), 1);
        db.editTypePos(1, 5, 1); // Salary last
        // Two incomes for bonus and one for Salary give the usage order bonus, Salary, Other
        // checked below.
        db.createIncome(5, bonus, "2024-01-02", "");
        db.createIncome(6, bonus, "2024-01-03", "");
        db.createIncome(7, 1L, "2024-01-04", "");
        ManageCategories m = openFromSettings("manage_income");
        // The position order: Salary, moved to the end, now follows bonus.
        assertEquals(Arrays.asList("Other", "bonus", "Salary"), names(m));
        for (int i = 0; i < 3; i++) assertEquals(PALETTE[i], color(m, i));

        sort(m, 1); // A-Z ignores case
        assertEquals(Arrays.asList("bonus", "Other", "Salary"), names(m));
        // The colour travels with the category: bonus keeps the colour it showed in the second
        // row.
        assertEquals(PALETTE[1], color(m, 0));
        sort(m, 2); // most used first, unused last
        assertEquals(Arrays.asList("bonus", "Salary", "Other"), names(m));
        sort(m, 3);
        assertEquals(Arrays.asList("Salary", "Other", "bonus"), names(m));
        sort(m, 0);
        // Choosing order 0 again brings back the position order from the start.
        assertEquals(Arrays.asList("Other", "bonus", "Salary"), names(m));
    }

    @Test
    public void addRefusesEmptyNameAndTheSpinnerShowsTheNewCategory() {
        ManageCategories m = openFromAddForm();
        m.onOptionsItemSelected(new RoboMenuItem(1));
        AppTestSupport.settle();
        AlertDialog d = latest();
        EditText name = find(d.getWindow().getDecorView(), EditText.class).get(0);
        // A name of only spaces is refused: the dialog stays open, the field shows an error and
        // the list is unchanged.
        name.setText("  ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertTrue(d.isShowing());
        assertNotNull(name.getError());
        assertEquals(EXPENSES, names(m));

        name.setText("Pets");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertFalse(d.isShowing());
        List<String> expected = new ArrayList<>(EXPENSES);
        expected.add("Pets");
        assertEquals(expected, names(m));

        // Back finishes the screen; once its result reaches the tabs screen, the add form's
        // spinner lists Pets too.
        m.onBackPressed();
        returnTo(tabs, m);
        assertEquals(expected, spinnerNames());
    }

    @Test
    public void editChangesNameAndColourInListAndSpinner() {
        ManageCategories m = openFromAddForm();
        rowAction(m, 1, 0); // Housing: edit
        AlertDialog d = latest();
        find(d.getWindow().getDecorView(), EditText.class).get(0).setText("Rent");
        for (Button b : find(d.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals(m.getString(R.string.change_color))) b.performClick();
        AppTestSupport.settle();
        int newColor = Color.rgb(255, 95, 71);
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment) m.getSupportFragmentManager().findFragmentByTag("color_picker");
        // The picker's swatches are views with a GradientDrawable background; the one whose fill
        // equals newColor is clicked.
        for (View v : find(picker.getDialog().getWindow().getDecorView(), View.class))
            if (v.getBackground() instanceof GradientDrawable
                    && ((GradientDrawable) v.getBackground()).getColor().getDefaultColor() == newColor) v.performClick();
        AppTestSupport.settle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals("Rent", names(m).get(1));
        assertEquals(newColor, color(m, 1));

        m.onBackPressed();
        returnTo(tabs, m);
        assertEquals("Rent", spinnerNames().get(1));
        // The spinner row paints the colour as a ColorDrawable, unlike the ShapeDrawable dot in
        // the manage list.
        assertEquals(newColor, ((ColorDrawable) spinnerRow(1).findViewById(R.id.spinner_color).getBackground()).getColor());
    }

    @Test
    public void reorderMovesRowsAndTheSpinnerFollows() {
        ManageCategories m = openFromAddForm();
        rowAction(m, 0, 1); // first row up: nothing moves
        rowAction(m, 0, 2); // Food down
        rowAction(m, 5, 1); // Other up
        // Trace: Food down gives Housing, Food, Transportation, Utilities, Entertainment, Other;
        // Other up from row 5 then swaps with Entertainment.
        List<String> expected = Arrays.asList("Housing", "Food", "Transportation", "Utilities", "Other", "Entertainment");
        assertEquals(expected, names(m));

        m.onBackPressed();
        returnTo(tabs, m);
        assertEquals(expected, spinnerNames());
    }

    @Test
    public void deleteMovesOrDeletesTransactionsAndBudgets() {
        // Types 1 and 2 (Food, Housing) hold 15 and 100 and type 3 holds 7, 122 in all, with one
        // monthly budget each for Food and Housing.
        db.createExpense(10, 1L, "2024-03-01", "");
        db.createExpense(5, 1L, "2024-03-02", "");
        db.createExpense(100, 2L, "2024-03-03", "");
        db.createExpense(7, 3L, "2024-03-04", "");
        db.createBudget(50, "food", 1L, DateRange.MONTHLY);
        db.createBudget(300, "house", 2L, DateRange.MONTHLY);
        ManageCategories m = openFromSettings("manage_expense");

        rowAction(m, 0, 3); // Food: delete
        pick(0);            // move its entries
        pick(0);            // to Housing
        // Moving Food's entries keeps the total at 122, puts 100 + 15 = 115 under Housing and
        // points Food's budget at Housing as well.
        assertEquals(EXPENSES.subList(1, 6), names(m));
        assertTotals(122);
        assertEquals(115, db.getAmountForTranTypeChildHeader(0, 2, "2024-01-01", "2024-12-31", "", ""), 0.001);
        assertEquals(Arrays.asList(2L, 2L), budgetTypes());

        rowAction(m, 0, 3); // Housing: delete
        pick(1);            // with its entries
        // Deleting Housing with its entries drops its 115 and both budgets, leaving only the 7 of
        // type 3.
        assertEquals(EXPENSES.subList(2, 6), names(m));
        assertTotals(7);
        assertEquals(new ArrayList<Long>(), budgetTypes());
        assertEquals(0, db.getBudgetListCount());
    }

    @Test
    public void upAndBackReturnOk() {
        ManageCategories m = openFromSettings("manage_expense");
        // The Up item and Back both finish with RESULT_OK.
        m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(m).getResultCode());

        m = openFromAddForm();
        m.onBackPressed();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(m).getResultCode());
    }

    @Test
    public void exitItemClosesTheChain() {
        ManageCategories m = openFromSettings("manage_income");
        // Item 17 finishes ManageCategories, Settings on receiving that result, and the tabs
        // screen on receiving Settings' result; each result is delivered by hand, and the tabs
        // screen ends with result code 999.
        m.onOptionsItemSelected(new RoboMenuItem(17));
        returnTo(settings, m);
        assertTrue(settings.isFinishing());
        Intent toSettings = Shadows.shadowOf(tabs).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(tabs).receiveResult(toSettings, Shadows.shadowOf(settings).getResultCode(), null);
        assertTrue(tabs.isFinishing());
        assertEquals(999, Shadows.shadowOf(tabs).getResultCode());
    }

    // ---- the way there: as a person taps through the app ----

    /** Expense tab, the add form opened with its button, then menu item 27. */
    private ManageCategories openFromAddForm() {
        tabs = AppTestSupport.launch().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        AppTestSupport.settle();
        // The Expense tab's list is the ExpenseListFragment whose type argument is 0.
        ExpenseListFragment list = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof ExpenseListFragment && f.getArguments().getInt("type") == 0) list = (ExpenseListFragment) f;
        list.getView().findViewById(R.id.fab_add_button).performClick();
        AppTestSupport.settle();
        assertNotNull(addForm());
        // Item 27 goes through the list fragment's menu handler, which starts ManageCategories for
        // a result.
        list.onOptionsItemSelected(new RoboMenuItem(27));
        return startNext(tabs);
    }

    /** Overview menu item 4 opens Settings; the key's preference row is clicked there. */
    private ManageCategories openFromSettings(String key) {
        tabs = AppTestSupport.launch().get();
        // The overview fragment starts Settings for a result; peek leaves that intent queued so
        // exitItemClosesTheChain can take it later with getNextStartedActivityForResult.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof OverviewFragment) f.onOptionsItemSelected(new RoboMenuItem(4));
        settings = Robolectric.buildActivity(SettingsFragmentHolder.class,
                Shadows.shadowOf(tabs).peekNextStartedActivityForResult().intent).setup().get();
        AppTestSupport.settle();
        SettingsFragment frag = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("pref_tag");
        Preference pref = frag.findPreference(key);
        ListView lv = (ListView) frag.getView();
        ListAdapter a = lv.getAdapter();
        // The row is found by matching the adapter item to the preference object, then clicked
        // through the ListView.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) == pref) lv.performItemClick(null, i, a.getItemId(i));
        return startNext(settings);
    }

    /**
     * Takes the intent the caller started for a result, checks it targets ManageCategories and
     * builds the activity from it, so the screen gets the same extras as a real launch.
     */
    private ManageCategories startNext(Activity caller) {
        started = Shadows.shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(ManageCategories.class.getName(), started.getComponent().getClassName());
        ManageCategories m = Robolectric.buildActivity(ManageCategories.class, started).setup().get();
        AppTestSupport.settle();
        return m;
    }

    /** Hands the finished screen's result to the activity that started it. */
    private void returnTo(Activity caller, ManageCategories m) {
        assertTrue(m.isFinishing());
        ShadowActivity s = Shadows.shadowOf(m);
        Shadows.shadowOf(caller).receiveResult(started, s.getResultCode(), s.getResultIntent());
        AppTestSupport.settle();
    }

    /**
     * A row click opens a list of actions; action is the index picked there, as the inline
     * comments name them: 0 edit, 1 up, 2 down, 3 delete.
     */
    private void rowAction(ManageCategories m, int row, int action) {
        ((ListView) m.findViewById(R.id.category_list)).performItemClick(null, row, row);
        AppTestSupport.settle();
        pick(action);
    }

    /**
     * Options item 2 opens the sort choices and order is the index picked.
     */
    private void sort(ManageCategories m, int order) {
        m.onOptionsItemSelected(new RoboMenuItem(2));
        AppTestSupport.settle();
        pick(order);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Picks an item by index in the list of the latest AlertDialog.
     */
    private static void pick(int which) {
        latest().getListView().performItemClick(null, which, which);
        AppTestSupport.settle();
    }

    // ---- what shows ----

    private static List<String> names(ManageCategories m) {
        ListView lv = m.findViewById(R.id.category_list);
        List<String> names = new ArrayList<>();
        // Each row is built through the adapter instead of read from laid-out children, so rows
        // that would be off screen are read too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.category_name)).getText().toString());
        return names;
    }

    private static int color(ManageCategories m, int row) {
        ListView lv = m.findViewById(R.id.category_list);
        View dot = lv.getAdapter().getView(row, null, lv).findViewById(R.id.category_color);
        // The dot's colour is read from the paint of its ShapeDrawable background.
        return ((ShapeDrawable) dot.getBackground()).getPaint().getColor();
    }

    private AddTransactionFragment addForm() {
        return (AddTransactionFragment) tabs.getSupportFragmentManager().findFragmentByTag("ADD_TRAN_FRAG");
    }

    private View spinnerRow(int i) {
        Spinner s = addForm().getView().findViewById(R.id.transaction_type_spinner);
        // Rows are built as drop-down views, the form the open spinner shows with name and colour.
        return s.getAdapter().getDropDownView(i, null, s);
    }

    private List<String> spinnerNames() {
        Spinner s = addForm().getView().findViewById(R.id.transaction_type_spinner);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            names.add(((TextView) spinnerRow(i).findViewById(R.id.spinner_text)).getText().toString());
        return names;
    }

    /** The total the lists show (joined with the categories) and the plain table total agree. */
    private void assertTotals(double expected) {
        // The first total spans a date range wide enough for every row these tests write, so both
        // totals cover the same transactions.
        Cursor joined = db.computeTotalExpensesForDateRange("2000-01-01", "2100-01-01", "", "");
        Cursor all = db.computeTotalExpenses();
        assertEquals(expected, joined.getDouble(0), 0.001);
        assertEquals(expected, all.getDouble(0), 0.001);
        joined.close();
        all.close();
    }

    private List<Long> budgetTypes() {
        List<Long> types = new ArrayList<>();
        Cursor c = db.fetchBudgetsForTypeList(DateRange.MONTHLY);
        // Collects t_type of each monthly budget in cursor order.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) types.add(c.getLong(c.getColumnIndexOrThrow("t_type")));
        c.close();
        return types;
    }

    /**
     * Depth-first walk collecting the root and every descendant of the given class in child order;
     * used to reach dialog widgets without looking them up by id.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
