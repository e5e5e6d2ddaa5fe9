/*
 * Drives the overview tab of TabsActivity under Robolectric the way a user would, through its
 * options menu, list dialogs and arrow touches. It then reads back the totals list, the header
 * title and the pie chart the tab shows. Each test seeds the shared database before start()
 * launches the activity, so the first load already sees those rows. The helpers build and prepare
 * the menu as the activity does, find tab fragments by class and by their "type" argument, and
 * read the chart fragment's private series and renderer by reflection. Every UI action is followed
 * by AppTestSupport.settle() before anything is asserted, except press(), which leaves that to its
 * caller.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.OverviewFragment;
import com.norlarix.myapps.droidwallet.Fragments.PieChartFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Issue 5: the overview tab's totals, date range, pie chart and help, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    /**
     * Shared adapter from MoneyDbAdapter.getInstance, opened in setUp so tests can insert rows
     * before the activity starts.
     */
    private MoneyDbAdapter db;
    private TabsActivity tabs;
    /**
     * Kept so the recreation test can save the activity's state and tear it down.
     */
    private ActivityController<TabsActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        // The linked range is a static, so it is cleared here to keep a range set by an earlier
        // test in the same process out of this one.
        StaticMethods.linkedDateRange = null;
        db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Frames come as the clock reaches them instead of pushing it on (a held arrow never ends otherwise).
        ShadowChoreographer.setPaused(true);
    }

    // ---- helpers ----

    private static String day(int field, int amount) {
        // Today moved by amount units of field and printed as yyyy-MM-dd. Calendar.add clamps the
        // day, so one month back from the 31st lands on the last day of the shorter month.
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String money(double d) {
        // Uses the app's own currency format so expected text matches the rows character for
        // character.
        return StaticMethods.currencyFormat.format(d);
    }

    private void start() {
        controller = AppTestSupport.launch();
        tabs = controller.get();
    }

    private <T extends Fragment> T fragment(FragmentManager fm, Class<T> type, int flag) {
        // Returns the first fragment of the class. A negative flag accepts any fragment; otherwise
        // the "type" argument must equal flag, and because getInt falls back to flag, a bundle
        // without "type" also matches. The linked test reads flags 0 and 1 as the expense and
        // income tabs.
        for (Fragment f : fm.getFragments())
            if (type.isInstance(f) && (flag < 0 || f.getArguments().getInt("type", flag) == flag)) return type.cast(f);
        return null;
    }

    private OverviewFragment overview() {
        return fragment(tabs.getSupportFragmentManager(), OverviewFragment.class, -1);
    }

    private PieChartFragment pie(Fragment parent) {
        // Null once the chart is closed, which the close checks rely on.
        return (PieChartFragment) parent.getChildFragmentManager().findFragmentByTag("pie_chart_tag");
    }

    /** The options menu as the activity and the visible tab build and prepare it. */
    private MenuItem menuItem(int id) {
        // Creating and then preparing the panel lets the activity and the visible tab apply their
        // visibility and enabled rules, so tests see the same state a real menu would.
        Menu menu = new MenuBuilder(tabs);
        tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        tabs.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id);
    }

    private void select(int id) {
        MenuItem item = menuItem(id);
        // Fails early with the id rather than dispatching a hidden or disabled item that a user
        // could not reach.
        assertTrue("menu item " + id, item != null && item.isVisible() && item.isEnabled());
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // Lets the dialog or fragment the item opens commit, so dialog() can find it by tag.
        AppTestSupport.settle();
    }

    private AlertDialog dialog(FragmentManager fm, String tag) {
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull("dialog " + tag, f);
        return (AlertDialog) f.getDialog();
    }

    private void clickRow(AlertDialog d, int row) {
        ListView lv = d.getListView();
        // The row view comes from the list's own adapter, and position and id are both passed as
        // the row index.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        AppTestSupport.settle();
    }

    /** "Net|Expense|Income" amounts of the overview list, in row order. */
    private String rows() {
        RecyclerView list = tabs.findViewById(R.id.overview_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition is null for rows not laid out, so this relies on
            // all three rows fitting on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            sb.append(i == 0 ? "" : " | ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.amount)).getText());
        }
        return sb.toString();
    }

    private String expectedRows(double expense, double income) {
        // Net is income minus expense; expectedRows(100, 700) expects a net of 600 first, then 100
        // and 700.
        return tabs.getString(R.string.net) + " " + money(income - expense) + " | "
                + tabs.getString(R.string.overview_expense) + " " + money(expense) + " | "
                + tabs.getString(R.string.overview_income) + " " + money(income);
    }

    private String title() {
        return ((TextView) overview().getView().findViewById(R.id.header_title)).getText().toString();
    }

    /** Presses an arrow for holdMs (0: a tap) and lets go. */
    private void press(int arrowId, long holdMs) {
        View arrow = overview().getView().findViewById(arrowId);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t and sit at 0,0; with holdMs 0 the loop below does not
        // run, which gives a plain tap.
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // In 10 ms steps, so the repeat the hold re-posts comes on time.
        for (long i = 0; i < holdMs; i += 10) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // No settle here, so a caller can inspect an animation midway before letting it finish.
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void tap(int arrowId, long holdMs) {
        press(arrowId, holdMs);
        AppTestSupport.settle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** "name=value" of each slice the chart fragment handed to the chart view. */
    private String slices(PieChartFragment pie) throws Exception {
        CategorySeries s = (CategorySeries) field(pie, "mSeries");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getItemCount(); i++)
            sb.append(i == 0 ? "" : ", ").append(s.getCategory(i)).append('=').append(s.getValue(i));
        return sb.toString();
    }

    // ---- job 1 ----

    @Test
    public void totalsForOverallUpToTodayAndDateRange() {
        // Totals by filter: overall counts all seven rows (expenses 30+10+20+40=100, incomes
        // 100+200+400=700); "up to today" drops next month's rows (60 and 300); the current range
        // keeps only today's rows (40 and 100).
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        db.createExpense(10, 2L, day(Calendar.DATE, 0), "");
        db.createExpense(20, 1L, day(Calendar.MONTH, -1), "");
        db.createExpense(40, 2L, day(Calendar.MONTH, 1), "");
        db.createIncome(100, 1L, day(Calendar.DATE, 0), "");
        db.createIncome(200, 1L, day(Calendar.MONTH, -1), "");
        db.createIncome(400, 1L, day(Calendar.MONTH, 1), "");
        // Months start on the 5th.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("defaultDayOffset", "4").commit();
        start();
        View v = overview().getView();

        assertEquals(expectedRows(100, 700), rows());
        assertEquals(tabs.getString(R.string.overall), title());
        // In the overall view there is no range to step, so the arrows are hidden and menu item 1,
        // which returns to today's range, is disabled.
        assertEquals(View.GONE, v.findViewById(R.id.expense_left_arrow).getVisibility());
        assertTrue(!menuItem(1).isEnabled());

        select(0);
        // Filter row 1 limits the totals to dates up to today, while the title stays on overall.
        clickRow(dialog(tabs.getSupportFragmentManager(), "FILTER_DIALOG_OVERVIEW"), 1);
        assertEquals(expectedRows(60, 300), rows());
        assertEquals(tabs.getString(R.string.overall), title());

        select(0);
        // Filter row 2 switches to a date range that starts as the same range the expense tab
        // shows, so that tab's short text is the expected title.
        clickRow(dialog(tabs.getSupportFragmentManager(), "FILTER_DIALOG_OVERVIEW"), 2);
        assertEquals(expectedRows(40, 100), rows());
        assertEquals(fragment(tabs.getSupportFragmentManager(), ExpenseListFragment.class, 0).getDateRange().displayShorterDateRange(), title());
        assertEquals(View.VISIBLE, v.findViewById(R.id.expense_right_arrow).getVisibility());
    }

    // ---- job 2 ----

    @Test
    public void dateRangeDialogArrowsAndBackToThisDate() {
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        db.createExpense(5, 1L, day(Calendar.DATE, -7), "");
        db.createExpense(8, 1L, day(Calendar.DATE, -14), "");
        db.createExpense(2, 1L, day(Calendar.DATE, -21), "");
        start();
        // Captured before the overview changes anything, to show at the end that the unlinked
        // expense tab did not move.
        ExpenseListFragment expenses = fragment(tabs.getSupportFragmentManager(), ExpenseListFragment.class, 0);
        String expenseTitle = ((TextView) expenses.getView().findViewById(R.id.header_title)).getText().toString();

        // Cancel applies nothing; the dialog checks the current interval (monthly, row 4).
        select(15);
        AlertDialog d = dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW");
        assertEquals(4, d.getListView().getCheckedItemPosition());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle();
        assertEquals(tabs.getString(R.string.overall), title());

        select(15);
        clickRow(dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW"), 0); // Weekly
        assertEquals(DateRange.WEEKLY, overview().getDateRange().getIntervalType());
        assertEquals(overview().getDateRange().displayShorterDateRange(), title());
        // The new interval keeps the old start (pref_reverttocurrent off); menu 1 brings today's week.
        select(1);
        // The start string of today's week, compared against after stepping away and back.
        String thisWeek = overview().getDateRange().getStartDateforDBString();
        // Only today's 30 falls in a week holding today: any seven-day window that contains today
        // starts after today minus seven days, so the 5 lies one week back.
        assertEquals(expectedRows(30, 0), rows());

        tap(R.id.expense_minus, 0);
        // One week back holds only the 5.
        assertEquals(expectedRows(5, 0), rows());
        assertEquals(overview().getDateRange().displayShorterDateRange(), title());
        tap(R.id.expense_plus, 0);
        assertEquals(thisWeek, overview().getDateRange().getStartDateforDBString());
        // Held 950 ms: one step on the press, repeats at 800 and 900 ms.
        tap(R.id.expense_minus, 950);
        // Three steps back from this week reach the week of the 2 dated 21 days ago.
        assertEquals(expectedRows(2, 0), rows());

        select(1);
        // Menu item 1 returns to the saved start however far the hold moved the range.
        assertEquals(thisWeek, overview().getDateRange().getStartDateforDBString());
        // Not linked: the expense tab keeps its own range.
        assertEquals(expenseTitle, ((TextView) expenses.getView().findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void linkedRangeMovesExpenseAndIncomeTabs() {
        // With linkedDateRange on, stepping the overview range also moves the other tabs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("linkedDateRange", true).commit();
        start();
        select(15);
        clickRow(dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW"), 0);
        tap(R.id.expense_minus, 0);
        // Both tabs' headers must show exactly the overview title after one step back.
        for (int flag = 0; flag < 2; flag++) {
            ExpenseListFragment tab = fragment(tabs.getSupportFragmentManager(), ExpenseListFragment.class, flag);
            assertEquals(title(), ((TextView) tab.getView().findViewById(R.id.header_title)).getText().toString());
        }
    }

    @Test
    public void rangeAndOpenDialogSurviveRecreation() {
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        db.createExpense(5, 1L, day(Calendar.DATE, -7), "");
        start();
        select(15);
        clickRow(dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW"), 0);
        select(1);
        tap(R.id.expense_minus, 0);
        // The weekly range one step back shows the 5, and the range dialog is left open while the
        // activity goes away.
        String shown = title();
        select(15);

        Bundle saved = new Bundle();
        // Saves state first, then walks the activity down through pause, stop and destroy before
        // rebuilding it from the same intent and bundle.
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(TabsActivity.class, tabs.getIntent()).setup(saved);
        tabs = controller.get();
        AppTestSupport.settle();
        assertEquals(shown, title());
        assertEquals(expectedRows(5, 0), rows());
        // The re-created dialog answers the new overview: Monthly puts it on a month range.
        clickRow(dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW"), 4);
        assertEquals(DateRange.MONTHLY, overview().getDateRange().getIntervalType());
        assertEquals(overview().getDateRange().displayShorterDateRange(), title());
    }

    // ---- job 3 ----

    @Test
    public void pieChartSlicesLegendSwitchAndClose() throws Exception {
        // Overall, type 1 sums 30+20=50 and type 2 has 10, which gives 50 of 60, or 83.33 percent,
        // in the first legend row; the only income is 100.
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        db.createExpense(10, 2L, day(Calendar.DATE, 0), "");
        db.createExpense(20, 1L, day(Calendar.MONTH, -1), "");
        db.createIncome(100, 1L, day(Calendar.DATE, 0), "");
        start();
        String t1 = db.getTypeName(1, 0), t2 = db.getTypeName(2, 0);

        select(2);
        PieChartFragment pie = pie(overview());
        // The chart is placed inside the list's root view rather than over the whole screen.
        assertEquals(R.id.listview_root, ((View) pie.getView().getParent()).getId());
        assertEquals(t1 + "=50.0, " + t2 + "=10.0", slices(pie));
        DefaultRenderer r = (DefaultRenderer) field(pie, "mRenderer");
        assertEquals(db.getTypeColor(1, 0), r.getSeriesRendererAt(0).getColor());
        // While the chart is open, both the chart entry (2) and the filter entry (0) are hidden.
        assertTrue(!menuItem(2).isVisible() && !menuItem(0).isVisible());

        View drawer = pie.getView().findViewById(R.id.drawer);
        assertEquals(View.GONE, drawer.getVisibility());
        // The info button toggles the legend drawer: the first click opens it and the second
        // closes it.
        overview().getView().findViewById(R.id.fab_info_button).performClick();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        ListView legend = pie.getView().findViewById(R.id.legend_lv);
        View row = legend.getAdapter().getView(0, null, legend);
        assertEquals(t1, ((TextView) row.findViewById(R.id.bl_type)).getText().toString());
        // The legend total is the amount, a newline, then the percent sign before the share: 50 /
        // 60 = 83.33.
        assertEquals(money(50) + "\n%83.33", ((TextView) row.findViewById(R.id.bl_total)).getText().toString());
        overview().getView().findViewById(R.id.fab_info_button).performClick();
        AppTestSupport.settle();
        assertEquals(View.GONE, drawer.getVisibility());

        select(16);
        clickRow(dialog(overview().getChildFragmentManager(), "change_category"), 0); // Income
        assertEquals(db.getTypeName(1, 1) + "=100.0", slices(pie));
        select(16);
        clickRow(dialog(overview().getChildFragmentManager(), "change_category"), 2); // Net
        // Net shows two slices, all expenses (30+10+20=60) against all income (100).
        assertEquals(tabs.getString(R.string.expense) + "=60.0, " + tabs.getString(R.string.income) + "=100.0", slices(pie));

        // The toolbar's home item closes the chart and brings the chart entry back.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        AppTestSupport.settle();
        assertNull(pie(overview()));
        assertTrue(menuItem(2).isVisible());

        // Back closes the chart too, and only then leaves the app.
        select(2);
        tabs.onBackPressed();
        AppTestSupport.settle();
        assertNull(pie(overview()));
        assertFalse(tabs.isFinishing());

        // Opened again while the shade still fades out after back, the chart keeps its shade.
        select(2);
        tabs.onBackPressed();
        // idleMainLooper() runs only what is already due, so with frames paused the fade started
        // by back has not finished when the chart is opened again.
        ShadowLooper.idleMainLooper();
        select(2);
        assertNotNull(pie(overview()));
        assertEquals(View.VISIBLE, overview().getView().findViewById(R.id.container_shadow).getVisibility());
    }

    @Test
    public void pieChartFollowsArrowsForwardAndShowsEmptyView() throws Exception {
        // Today's 30 of type 1 lies in this month's range, and the 40 of type 2 in the next one.
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        db.createExpense(40, 2L, day(Calendar.MONTH, 1), "");
        start();
        select(15);
        clickRow(dialog(tabs.getSupportFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW"), 4); // Monthly
        select(2);
        PieChartFragment pie = pie(overview());
        View empty = pie.getView().findViewById(R.id.empty);
        assertEquals(db.getTypeName(1, 0) + "=30.0", slices(pie));
        // While slices are present the empty view sits shifted up, with a negative translation; it
        // returns to 0 once the range is empty.
        assertTrue(empty.getTranslationY() < 0);

        View chart = pie.getView().findViewById(R.id.chartview);
        // A 150 ms hold with no settle afterwards catches the slide while it is still in progress.
        press(R.id.expense_plus, 150);
        // Forward slides the old chart out to the right, as the expense tab's forward arrow does.
        assertTrue("chart x=" + chart.getTranslationX(), chart.getTranslationX() > 0);
        AppTestSupport.settle();
        assertEquals(db.getTypeName(2, 0) + "=40.0", slices(pie));

        // Two months ahead holds nothing, so the series is empty and the empty view moves back to
        // 0.
        tap(R.id.expense_plus, 0);
        assertEquals("", slices(pie));
        assertEquals(0f, empty.getTranslationY(), 0f);
    }

    @Test
    public void chartTextSizeDialogChangesLabels() throws Exception {
        db.createExpense(30, 1L, day(Calendar.DATE, 0), "");
        start();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        AppTestSupport.settle();
        select(2);
        ExpenseListFragment expenses = fragment(tabs.getSupportFragmentManager(), ExpenseListFragment.class, 0);
        PieChartFragment pie = pie(expenses);
        // 16 is the label size before any chart_text_size is saved.
        assertEquals(16f, ((DefaultRenderer) field(pie, "mRenderer")).getLabelsTextSize(), 0f);

        // Menu 26 opens the size dialog in the chart's own child fragment manager.
        select(26);
        AlertDialog d = dialog(pie.getChildFragmentManager(), "text_changer_dialog");
        ((SeekBar) d.findViewById(R.id.seeker)).setProgress(30);
        assertEquals(tabs.getString(R.string.current_size) + " 30", ((TextView) d.findViewById(R.id.seek_value)).getText().toString());
        // OK both stores the size under chart_text_size and applies it to the live renderer.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(tabs).getInt("chart_text_size", 0));
        assertEquals(30f, ((DefaultRenderer) field(pie, "mRenderer")).getLabelsTextSize(), 0f);
    }

    // ---- job 4 ----

    @Test
    public void helpShowsOverviewText() {
        start();
        // Menu 3 opens the help dialog, whose text here is the overview's.
        select(3);
        AlertDialog d = dialog(tabs.getSupportFragmentManager(), "HELP_DIALOG");
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Overview shows you your overall expenses"));
    }
}
