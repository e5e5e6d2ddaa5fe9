/*
 * Covers the app's start and main screen under Robolectric. PinEntry hands off to TabsActivity,
 * which is checked for its titles, theme, tab colours, first-run work and update notes. Further
 * tests cover the PIN lock on resume, the recurring pass behind a progress dialog, hidden tabs
 * opened from the menu, exit paths, ads and the backup agent. Each test resets statics, then
 * writes the same default preferences and MoneyDbAdapter the app reads, so values set before a
 * launch shape that launch. Lock timing is driven by moving the stored "pause" time back with
 * elapse, and results pass between activities through receiveResult.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.norlarix.myapps.droidwallet.Fragments.BudgetListFragment;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.RecurringListFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.MyBackupHelper;
import com.norlarix.myapps.droidwallet.helpers.PinSetterHelper;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The start (PinEntry to TabsActivity) and the main screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;
    /**
     * The default preferences, which the app reads at launch; tests commit to them before starting
     * activities.
     */
    private SharedPreferences prefs;
    private MoneyDbAdapter db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // open returns the adapter itself, so the shared instance is stored already opened.
        db = MoneyDbAdapter.getInstance(context).open();
    }

    private List<String> titles(TabsActivity tabs) {
        ViewPager pager = tabs.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        // Titles come from the pager adapter, so a hidden tab is missing from the list rather than
        // present but hidden.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** Selects the page; returns the tab strip's indicator colour. */
    private int page(TabsActivity tabs, int page) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(page);
        AppTestSupport.settle();
        // The strip's indicator colour changes with the selected page, so it is read after
        // settling.
        return ((PagerSlidingTabStrip) tabs.findViewById(R.id.tabs)).getIndicatorColor();
    }

    /** The view of the page of that kind (of the two transaction lists, the expense one). */
    private View page(TabsActivity tabs, Class<?> kind) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (kind.isInstance(f) && f.getArguments().getInt("type", 0) == 0) return f.getView();
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        // Resolves a colour resource to the ARGB int that the theme and the tab strip report.
        return context.getResources().getColor(id);
    }

    private void press(Activity pin, String digits) {
        int[] ids = {R.id.id_0, R.id.id_1, R.id.id_2, R.id.id_3, R.id.id_4, R.id.id_5, R.id.id_6, R.id.id_7, R.id.id_8, R.id.id_9};
        // c - '0' turns a digit character into its key index, for example '7' taps R.id.id_7.
        for (char c : digits.toCharArray()) pin.findViewById(ids[c - '0']).performClick();
    }

    /** The lock reads only the stored pause time: moving it back is the clock moving on. */
    private void elapse(long ms) {
        long pause = prefs.getLong("pause", -1);
        // With no stored pause (-1) nothing changes. Otherwise a stored t becomes t - ms, so
        // elapse(10_000) looks like ten seconds away.
        if (pause != -1) prefs.edit().putLong("pause", pause - ms).commit();
    }

    private void setPin(String pin) {
        // An empty old PIN is passed; true means the PIN was saved.
        assertTrue(new PinSetterHelper(context, true).startSaveProcess("", pin, pin));
        // Protection is a separate flag from the stored PIN; commit writes it at once, so the next
        // activity reads it.
        prefs.edit().putBoolean("password_protection", true).commit();
    }

    private Dialog dialog(TabsActivity tabs, String tag) {
        DialogFragment f = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag, for example once the dialog has been dismissed.
        return f == null ? null : f.getDialog();
    }

    /** Menu item 28, then the first hidden tab of its list; returns the intent that starts. */
    private Intent openHiddenTab(TabsActivity tabs) {
        Menu menu = new RoboMenu(context);
        // The menu is built and prepared by hand, so item 28's visibility reflects the current
        // hidden tabs.
        tabs.onCreateOptionsMenu(menu);
        tabs.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(28).isVisible());
        tabs.onOptionsItemSelected(menu.findItem(28));
        AppTestSupport.settle();
        ListView list = ((AlertDialog) dialog(tabs, "hidden_dialog")).getListView();
        // Row 0 is the first hidden tab; a click on it starts the activity this helper returns.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(tabs).getNextStartedActivity();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // In StaticMethods.inDate, the form the recurring columns store and the assertions
        // compare.
        return StaticMethods.inDate.format(c.getTime());
    }

    private long typeId(int type, int position) {
        // Rows come back in the adapter's order for that type, so position 0 is the first
        // category; the cursor is closed before returning.
        Cursor c = db.getAllTypes(type);
        c.moveToPosition(position);
        long id = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.close();
        return id;
    }

    @Test
    public void launchShowsTabsInThemeWithTabColoursAndFirstRunWork() {
        // Theme 0 is stored before launch, so the first start uses the dark window background
        // checked below.
        prefs.edit().putInt("defaultTheme", 0).commit();
        TabsActivity tabs = AppTestSupport.launch().get();
        // Null here means the launch started no second activity.
        assertNull("one main screen", shadowOf(tabs).getNextStartedActivity());
        assertEquals(Arrays.asList("OVERVIEW", "EXPENSE", "INCOME", "RECUR", "BUDGET"), titles(tabs));
        TypedValue background = new TypedValue();
        tabs.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(color(R.color.background_black), background.data);
        assertEquals(color(R.color.cyan_500), page(tabs, 0));
        assertEquals(color(R.color.purple_500), page(tabs, 4));

        // The first run writes colours into the type rows, then stores false for add_color_to_db
        // in the "preferences" file.
        assertEquals(Color.rgb(15, 186, 255), db.getTypeColor(typeId(0, 0), 0));
        assertEquals(Color.rgb(0, 255, 0), db.getTypeColor(typeId(1, 1), 1));
        assertFalse(context.getSharedPreferences("preferences", 0).getBoolean("add_color_to_db", true));

        AlertDialog notes = (AlertDialog) dialog(tabs, "UPDATE_DIALOG");
        assertEquals(context.getString(R.string.verstion_58), text(notes.getWindow().getDecorView(), android.R.id.message));
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertFalse(notes.isShowing());
        // A second launch shows no update notes after they were dismissed once.
        assertNull(dialog(AppTestSupport.launch().get(), "UPDATE_DIALOG"));
    }

    @Test
    public void pinLockRefusesWrongPinOpensOnRightPinAndLocksAfterLongPause() {
        setPin("4321");
        PinEntry pin = Robolectric.buildActivity(PinEntry.class).setup().get();
        press(pin, "1239");
        assertEquals("Password not correct, Try again.", ShadowToast.getTextOfLatestToast());
        AppTestSupport.settle();
        View keys = pin.getWindow().getDecorView();
        // After a wrong PIN, the first and fourth input fields are both cleared, so together they
        // read "".
        assertEquals("", text(keys, R.id.pin_input1) + text(keys, R.id.pin_input4));
        assertNull(shadowOf(pin).getNextStartedActivity());
        press(pin, "4321");
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, next).setup();
        AppTestSupport.settle();
        // A pause followed at once by resume starts nothing.
        tabs.pause().resume();
        assertNull("a short pause does not lock", shadowOf(tabs.get()).getNextStartedActivity());
        tabs.pause();
        // Moving the pause ten seconds back makes the next resume start PinEntry with flag 1.
        elapse(10_000);
        tabs.resume();
        Intent lock = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(PinEntry.class.getName(), lock.getComponent().getClassName());
        assertEquals(1, lock.getIntExtra("flag", 0));

        PinEntry again = Robolectric.buildActivity(PinEntry.class, lock).setup().get();
        press(again, "4321");
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
        // In lock mode, PinEntry returns RESULT_OK and finishes instead of starting another
        // TabsActivity.
        assertNull("no second main screen", shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void resumeAddsDueRecurringRowsWhileProgressShows() {
        long food = typeId(0, 0);
        // Started ten days ago and due every seven days by the checks below: it adds rows for day
        // -10 and day -3, and its next date becomes day 4.
        long gym = db.createRecurringTransaction(1, day(-10), day(-10), "gym", 12.5, food, 0);
        // Made inactive at once, so it adds nothing although it is due.
        db.updateRecurringIsActive(db.createRecurringTransaction(1, day(-1), day(-1), "off", 7, food, 0), false);
        // Due today, so it adds an income of 1000, the total checked below.
        db.createRecurringTransaction(4, day(0), day(0), "pay", 1000, typeId(1, 0), 1);
        // Due in three days, so it adds no row yet.
        db.createRecurringTransaction(1, day(3), day(3), "later", 99, food, 0);

        PinEntry pin = Robolectric.buildActivity(PinEntry.class).setup().get();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, shadowOf(pin).getNextStartedActivity()).setup().get();
        // While the pass runs, the progress dialog shows and the pager has no adapter; both change
        // only after settling.
        assertTrue(dialog(tabs, "PROGRESS_DIALOG").isShowing());
        assertNull(((ViewPager) tabs.findViewById(R.id.pager)).getAdapter());
        AppTestSupport.settle();
        assertNull(dialog(tabs, "PROGRESS_DIALOG"));
        assertEquals(5, titles(tabs).size());

        List<String> dates = new ArrayList<>();
        Cursor c = db.fetchAllTransactionsForType(food, 0);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) dates.add(c.getString(c.getColumnIndexOrThrow("date")));
        // Only the gym rows appear among food expenses, at -10 and -3; "off" and "later" add none.
        assertEquals(Arrays.asList(day(-10), day(-3)), dates);
        c = db.computeTotalIncome();
        assertEquals(1000, c.getDouble(0), 1e-9);
        c = db.fetchRecurringTransaction(gym);
        c.moveToFirst();
        // -10 + 7 = -3, and -3 + 7 = 4, so the next addition is stored four days ahead.
        assertEquals(day(4), c.getString(c.getColumnIndexOrThrow("next_date_add")));
    }

    @Test
    public void hiddenTabLeavesPagerOpensFromMenuAndSavingElsewhereRefreshes() {
        // Hiding the recurring tab drops it from the pager, leaving four titles.
        prefs.edit().putBoolean(context.getString(R.string.pref_tabs_show_recurring_key), false).commit();
        db.createBudget(100, "Food", typeId(0, 0), DateRange.MONTHLY);
        TabsActivity tabs = AppTestSupport.launch().get();
        assertEquals(Arrays.asList("OVERVIEW", "EXPENSE", "INCOME", "BUDGET"), titles(tabs));
        // The budget tab moves to page 3 but keeps its purple indicator.
        assertEquals(color(R.color.purple_500), page(tabs, 3));

        // An expense saved in the expense tab refreshes the overview and the budget tab (id 4, page 3).
        page(tabs, 1);
        // Before the save, the budget's spent column shows 0 in the currency format.
        assertEquals(StaticMethods.currencyFormat.format(0.0), text(page(tabs, BudgetListFragment.class), R.id.budget_table_spent));
        page(tabs, ExpenseListFragment.class).findViewById(R.id.fab_add_button).performClick();
        AppTestSupport.settle();
        ((EditText) tabs.findViewById(R.id.transaction_edit_amount)).setText("42");
        tabs.findViewById(R.id.save_button).performClick();
        AppTestSupport.settle();
        String amount = StaticMethods.currencyFormat.format(42.0);
        RecyclerView overview = tabs.findViewById(R.id.overview_list);
        // Child 1 of the overview list is the expense row.
        View expenseRow = overview.getChildAt(1);
        assertEquals(context.getString(R.string.overview_expense), text(expenseRow, R.id.title));
        assertEquals(amount, text(expenseRow, R.id.amount));
        // The same save also updates the budget tab's spent amount to 42.
        assertEquals(amount, text(page(tabs, BudgetListFragment.class), R.id.budget_table_spent));

        Intent hidden = openHiddenTab(tabs);
        // 3 is the recurring tab's place in the full order OVERVIEW, EXPENSE, INCOME, RECUR,
        // BUDGET.
        assertEquals(3, hidden.getIntExtra("hidden", -1));
        HiddenTabHolder holder = Robolectric.buildActivity(HiddenTabHolder.class, hidden).setup().get();
        AppTestSupport.settle();
        assertTrue(holder.getSupportFragmentManager().findFragmentByTag("frag") instanceof RecurringListFragment);
    }

    @Test
    public void hiddenTabScreenSharesThePinLock() {
        prefs.edit().putBoolean(context.getString(R.string.pref_tabs_show_budgets_key), false).commit();
        ActivityController<TabsActivity> tabs = AppTestSupport.launch();
        Intent open = openHiddenTab(tabs.get());
        // The PIN is set after the launch, so the tabs themselves started unlocked.
        setPin("1111");
        tabs.pause();
        ActivityController<HiddenTabHolder> holder = Robolectric.buildActivity(HiddenTabHolder.class, open).setup();
        // The minute passes while the hidden-tab screen is in front. Its pause then writes a fresh
        // pause time, so the tabs resume without locking.
        elapse(60_000);
        holder.pause();
        tabs.resume();
        assertNull("back from a long stay on the hidden tab", shadowOf(tabs.get()).getNextStartedActivity());

        tabs.pause();
        holder.resume().pause();
        // This time the minute passes while the holder itself is paused, so its own resume locks.
        elapse(60_000);
        holder.resume();
        Intent lock = shadowOf(holder.get()).getNextStartedActivity();
        assertEquals(PinEntry.class.getName(), lock.getComponent().getClassName());
        // The holder hands a 999 result on as its own result, and the tabs finish when they
        // receive 999 too.
        shadowOf(holder.get()).receiveResult(lock, 999, null);
        assertEquals(999, shadowOf(holder.get()).getResultCode());
        shadowOf(tabs.get()).receiveResult(open, 999, null);
        assertTrue(holder.get().isFinishing() && tabs.get().isFinishing());
    }

    @Test
    public void exitFromMenuAndBackOnOverview() {
        TabsActivity tabs = AppTestSupport.launch().get();
        // Menu item 17 and back on the overview both finish with 999.
        tabs.onOptionsItemSelected(new RoboMenuItem(17));
        assertTrue(tabs.isFinishing());
        assertEquals(999, shadowOf(tabs).getResultCode());
        tabs = AppTestSupport.launch().get();
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
        assertEquals(999, shadowOf(tabs).getResultCode());
    }

    @Test
    public void adsShowForUnpaidUsersOnly() {
        View ad = AppTestSupport.launch().get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A positive height shows the ad view was laid out, not merely marked visible.
        assertTrue(ad.getHeight() > 0);
        prefs.edit().putBoolean("full_purchase", true).commit();
        assertEquals(View.GONE, AppTestSupport.launch().get().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void androidBackupCoversPreferencesAndDatabase() {
        AppTestSupport.launch();
        // The launch reported changed data to BackupManager at least once.
        assertTrue(shadowOf(new BackupManager(context)).getDataChangedCount() > 0);
        assertEquals(MyBackupHelper.class.getName(), context.getApplicationInfo().backupAgentName);
        MyBackupHelper agent = BackupAgentController.of(new MyBackupHelper()).create().get();
        // Reads private platform fields of the backup agent to reach its helpers by key.
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        Object files = helpers.get("database_backup");
        // The first file of the database helper is resolved against that helper's base directory.
        File file = new File((File) ReflectionHelpers.getField(files, "mFilesDir"), ((String[]) ReflectionHelpers.getField(files, "mFiles"))[0]);
        assertEquals(context.getDatabasePath("MoneyDB"), file);
        assertTrue(file.exists());
        String[] groups = ReflectionHelpers.getField(helpers.get("preferences_backup"), "mPrefGroups");
        // "preferences" holds the first-run flags, so a restore keeps the restored colours.
        assertEquals(Arrays.asList(PreferenceManager.getDefaultSharedPreferencesName(context), "preferences"), Arrays.asList(groups));
    }
}
