/*
 * Drives the settings screen end to end under Robolectric. Each test seeds an expense, launches
 * the tabs and opens SettingsFragmentHolder from the overview menu. It then taps preference rows
 * by key and answers their dialogs. The helpers share tabsCtl, holderCtl and settingsIntent, so
 * openSettings must run before click, frag, exported or backToTabs. Going back repeats the
 * platform's order: the tabs are paused and stopped while Settings is in front, then restarted,
 * given Settings' result code and resumed. Checks read the default shared preferences, the latest
 * toast, the visible texts and the files written to the app's external files directory.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Fragments.AddBudgetFragment;
import com.norlarix.myapps.droidwallet.Fragments.BudgetListFragment;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Issue 9: the settings screen, opened from the overview's menu item 4. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Formatted once when the class loads, in the yyyy-MM-dd form passed to the database calls, so
     * every row a test seeds carries the same date.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private static final int OK = AlertDialog.BUTTON_POSITIVE;
    /**
     * Set by openSettings and reused by reopenSettings, so one tabs activity lives through the
     * whole test.
     */
    private ActivityController<TabsActivity> tabsCtl;
    /**
     * Replaced each time Settings is opened, so click and frag always reach the newest holder.
     */
    private ActivityController<SettingsFragmentHolder> holderCtl;
    /**
     * Kept because the result must be delivered against the same intent that started Settings, and
     * helpExitAndHome rebuilds a second holder from it.
     */
    private Intent settingsIntent;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, because the helpers reach shared singletons such as
        // MoneyDbAdapter.getInstance.
        AppTestSupport.resetStatics();
    }

    private MoneyDbAdapter db() {
        // The application-wide adapter is opened only when closed, so repeated calls within a test
        // share one open connection.
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        if (!db.isOpen()) db.open();
        return db;
    }

    /** Seeds one expense of 12.50, launches the app and opens Settings from the overview menu. */
    private SettingsFragmentHolder openSettings() {
        // The 12.50 expense with type id 1 is the amount later tests expect to see as "12.50" on
        // the overview, in euros or in dollars.
        db().createExpense(12.5, 1L, TODAY, "lunch");
        tabsCtl = AppTestSupport.launch();
        // Drains every activity the launch queued, so the next getNextStartedActivity in
        // reopenSettings returns the Settings intent and not an earlier start.
        while (shadowOf(tabsCtl.get()).getNextStartedActivity() != null) { }
        reopenSettings();
        return holderCtl.get();
    }

    private void reopenSettings() {
        shadowOf(tabsCtl.get()).clickMenuItem(4);
        // The intent that the menu click started; backToTabs later pairs it with the holder's
        // result code.
        settingsIntent = shadowOf(tabsCtl.get()).getNextStartedActivity();
        // The tabs are paused and stopped before the holder is built, as the platform does when
        // another activity covers them; backToTabs depends on this when it calls restart.
        tabsCtl.pause().stop();
        holderCtl = Robolectric.buildActivity(SettingsFragmentHolder.class, settingsIntent).setup();
        AppTestSupport.settle();
    }

    /** Back from Settings (the back key) to the tabs, which get Settings' result and resume. */
    private TabsActivity backToTabs() {
        pressBack(holderCtl.get());
        // Checks that back finished the holder before its result code is read, since that code is
        // final only once the holder finishes.
        assertTrue(holderCtl.get().isFinishing());
        // Restart comes before receiveResult, and resume comes after it, the order in which the
        // platform delivers a result to an activity coming back to the front.
        tabsCtl.restart();
        shadowOf(tabsCtl.get()).receiveResult(settingsIntent, shadowOf(holderCtl.get()).getResultCode(), null);
        tabsCtl.resume();
        AppTestSupport.settle();
        return tabsCtl.get();
    }

    private static void pressBack(Activity a) {
        // Both events are sent because Activity starts tracking the back key on the down event and
        // acts on the up event; a lone up would do nothing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.settle();
    }

    private SettingsFragment frag() {
        // The fragment is looked up by the "pref_tag" tag each time rather than cached, so it
        // still resolves after the holder is recreated.
        return (SettingsFragment) holderCtl.get().getSupportFragmentManager().findFragmentByTag("pref_tag");
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // The preference fragment's root view is a ListView, and each preference is one adapter
        // row.
        ListView list = (ListView) frag().getView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // An identity check: a row matches only when the adapter holds the very Preference
            // object that findPreference returns for the key.
            if (a.getItem(i) == frag().findPreference(key)) {
                // A click is passed through the list with a freshly built row view, so the list's
                // item-click listener runs as it would for a tap.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                AppTestSupport.settle();
                return;
            }
        }
        // Reached when no row holds that preference, for example a misspelt key, and the test
        // fails with that key.
        fail("no row " + key);
    }

    private static AlertDialog dialog() {
        // The dialog that ShadowDialog recorded last; asserting that it is showing stops a step
        // from acting on one already dismissed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void chooseRow(int row) {
        shadowOf(dialog()).clickOnItem(row);
        AppTestSupport.settle();
    }

    private static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        AppTestSupport.settle();
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts shown, each followed by '|'. */
    private static String screen(Activity a) {
        // Texts are gathered depth-first from the decor view, so an overview row's title and
        // amount come out together, as in "Expense|$12.50|".
        return texts(a.getWindow().getDecorView());
    }

    private static String texts(View v) {
        StringBuilder s = new StringBuilder();
        // Only shown TextViews are added, so views that are hidden or sit in a hidden parent leave
        // no text.
        if (v instanceof TextView && v.isShown()) s.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String read(File f) throws Exception {
        // Read as text in the platform's default charset; the tests compare two files read the
        // same way.
        return new String(Files.readAllBytes(f.toPath()));
    }

    private File exported(String name) {
        // Exports go to the app's external files directory as the name plus ".dw.db", for example
        // "mine" becomes mine.dw.db.
        return new File(holderCtl.get().getExternalFilesDir(null), name + ".dw.db");
    }

    private void export(String name) {
        click("exportDb");
        // The export dialog asks for a file name in its single edit field, and OK saves.
        type(dialog(), R.id.di_edittext, name);
        button(dialog(), OK);
    }

    @Test
    public void themeChoiceRestartsTabsOnceInThatTheme() {
        SettingsFragmentHolder holder = openSettings();
        click("defaultTheme");
        chooseRow(1); // the current theme (Light): nothing to restart
        // Choosing the theme already in use leaves resetApp false, so nothing is restarted.
        assertFalse(holder.resetApp);
        click("defaultTheme");
        chooseRow(0); // Dark
        // Dark is stored as 0. Reading with a default of 1 means a missing key would fail the
        // assertion.
        assertEquals(0, sp().getInt("defaultTheme", 1));
        pressBack(holder);
        // The result code is read straight from the holder after back, and the restart intent must
        // then be the holder's only started activity.
        assertEquals(999, shadowOf(holder).getResultCode());
        Intent restart = shadowOf(holder).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), restart.getComponent().getClassName());
        assertNull("TabsActivity restarted twice", shadowOf(holder).getNextStartedActivity());
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, restart).setup().get();
        // The freshly built tabs activity takes its theme from the stored choice.
        assertEquals(R.style.Theme_DroidWallet_Dark, tabs.getThemeResId());
    }

    @Test
    public void dateFormatAndRangeChoicesReachTheTabs() {
        SettingsFragmentHolder holder = openSettings();
        click("defaultDateDisplay");
        chooseRow(1); // dd/MM/yyyy
        click("defaultDayOffset");
        dialog().onBackPressed(); // closed with back: the next list is built for its own preference
        AppTestSupport.settle();
        click("defaultTimeRange");
        chooseRow(0); // Weekly; "Week Starts On" left at its default, Sunday
        // The range is stored as a string, Weekly being "0"; the default "4" makes a missing key
        // fail the assertion.
        assertEquals("0", sp().getString("defaultTimeRange", "4"));
        click("defaultDayOffset"); // GlobalSettings turns the index into the day
        chooseRow(4); // the 5th
        // A worked case of the index-to-day step: the fifth row, index 4, gives day 5.
        assertEquals(5, new GlobalSettings(holder).defaultDayOffsetForMonthly);
        click("linkedDateRange");
        // Tapping linkedDateRange only warns by toast here; the assertion reads that toast's text.
        assertEquals("Linking Date Range might cause current Date Range to reset.", toast());

        backToTabs();
        tabsCtl.pause().stop().destroy(); // the next start opens on the new defaults
        TabsActivity tabs = AppTestSupport.launch().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        AppTestSupport.settle();
        // Steps back day by day to the most recent Sunday, the default week start; on a Wednesday
        // that is three steps back.
        Calendar c = Calendar.getInstance();
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy");
        String week = f.format(c.getTime());
        // Six days on from Sunday is Saturday, the week's last day, giving the "start - end" text
        // the expense tab is expected to show.
        c.add(Calendar.DAY_OF_MONTH, 6);
        week += " - " + f.format(c.getTime());
        String shown = screen(tabs);
        // The whole screen text is the failure message, so a mismatch shows what was actually
        // drawn.
        assertTrue(shown, shown.contains(week));
    }

    @Test
    public void currencyChoiceShowsInSummaryAndAmounts() {
        openSettings();
        click("defaultCurrency");
        ListAdapter rows = dialog().getListView().getAdapter();
        int euro = -1;
        // Scans every currency row and keeps the last whose text ends in " - EUR"; euro stays -1
        // when there is none.
        for (int i = 0; i < rows.getCount(); i++) if (rows.getItem(i).toString().endsWith(" - EUR")) euro = i;
        chooseRow(euro);
        // After the choice, the preference summary shows the euro sign.
        assertEquals("Current currency: \u20ac", frag().findPreference("defaultCurrency").getSummary());
        String shown = screen(backToTabs());
        // Back on the tabs, the seeded 12.50 is shown with the euro sign in the overview's expense
        // row.
        assertTrue(shown, shown.contains("Expense|\u20ac12.50|"));
    }

    @Test
    public void pinProtectionSetsChangesAndClearsThePin() {
        SettingsFragmentHolder holder = openSettings();
        // Used only to compute the expected stored values: the pinValue preference holds the
        // encrypt output, not the digits.
        Crypto crypto = new Crypto("FJKLD3426198VUU3881HDJAFNDSJ2131DKAVFJKD");
        click("password_protection"); // on, no PIN yet; back on the PIN setter turns it off again
        dialog().onBackPressed();
        AppTestSupport.settle();
        // Backing out of the PIN setter with no PIN leaves protection off and removes the setter
        // dialog, id 8.
        assertEquals("No PIN set, PIN Protection disabled.", toast());
        assertFalse(((CheckBoxPreference) frag().findPreference("password_protection")).isChecked());
        assertNull(shadowOf(holder).getDialogById(8));
        click("password_protection"); // on, no PIN yet: the setter opens without the old PIN field
        assertEquals("PIN is not set, please set your PIN now.", toast());
        // With no stored PIN, the old-PIN field is hidden, which is why these enterPins calls pass
        // null for it.
        assertEquals(View.GONE, dialog().findViewById(R.id.password_oldpassword).getVisibility());
        // "12" fails the four-digit rule and gets the toast asserted next.
        enterPins(null, "12", "12");
        assertEquals("Please make sure PIN is 4 digits, and that the two PINs match.", toast());
        enterPins(null, "1234", "1235");
        // A mismatched pair keeps the same dialog open for another try.
        assertTrue(shadowOf(holder).getDialogById(8).isShowing()); // kept open
        enterPins(null, "1234", "1234");
        // A matching four-digit pair closes and removes dialog 8.
        assertNull(shadowOf(holder).getDialogById(8));
        assertEquals(crypto.encrypt("1234"), sp().getString("pinValue", ""));

        click("password_set"); // a PIN exists: the old one is asked first
        // A wrong old PIN leaves the stored value unchanged, still the encrypted "1234".
        enterPins("0000", "5678", "5678");
        assertEquals(crypto.encrypt("1234"), sp().getString("pinValue", ""));
        enterPins("1234", "5678", "5678");
        assertEquals(crypto.encrypt("5678"), sp().getString("pinValue", ""));

        click("password_register"); // the recovery e-mail: an invalid address is refused
        type(dialog(), R.id.di_edittext, "not an address");
        button(dialog(), OK);
        assertEquals("Please enter valid E-mail address", toast());
        // Reading with the sentinel as the default passes whether the key is absent or holds that
        // sentinel, so this only shows no address was stored.
        assertEquals("droid_wallet_not_answered**&&", sp().getString("email_recovery", "droid_wallet_not_answered**&&"));
        click("password_register");
        type(dialog(), R.id.di_edittext, "me@example.com");
        button(dialog(), OK);
        assertEquals("me@example.com", sp().getString("email_recovery", ""));
        // Once a valid address is saved, the row's summary changes to the register_done text.
        assertEquals(holder.getString(R.string.register_done), frag().findPreference("password_register").getSummary());

        click("password_protection"); // off: PinEntry asks for the PIN
        Intent ask = shadowOf(holder).getNextStartedActivity();
        PinEntry pin = Robolectric.buildActivity(PinEntry.class, ask).setup().get();
        // Taps 5, 6, 7, 8, the PIN stored just before, to confirm turning protection off.
        for (int id : new int[] {R.id.id_5, R.id.id_6, R.id.id_7, R.id.id_8}) pin.findViewById(id).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The confirmation result is handed to the holder by hand. The holder then resets pinValue
        // to the sentinel and disables the PIN setter row.
        shadowOf(holder).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("droid_wallet_not_answered**&&", sp().getString("pinValue", ""));
        assertFalse(((CheckBoxPreference) frag().findPreference("password_protection")).isChecked());
        assertFalse(frag().findPreference("password_set").isEnabled());
    }

    private static void enterPins(String old, String pin, String confirm) {
        AlertDialog d = dialog();
        // A null old PIN skips that field, which is hidden while no PIN exists.
        if (old != null) type(d, R.id.password_oldpassword, old);
        type(d, R.id.password_pin, pin);
        type(d, R.id.password_confirm, confirm);
        button(d, OK);
    }

    @Test
    public void categoriesOpenManageCategoriesForEachType() {
        SettingsFragmentHolder holder = openSettings();
        click("manage_expense");
        Intent expense = shadowOf(holder).getNextStartedActivity();
        assertEquals(ManageCategories.class.getName(), expense.getComponent().getClassName());
        // Expense categories are opened with t_type 0 and income with 1; -1 as the default makes a
        // missing extra fail.
        assertEquals(0, expense.getIntExtra("t_type", -1));
        click("manage_income");
        Intent income = shadowOf(holder).getNextStartedActivity();
        assertEquals(1, income.getIntExtra("t_type", -1));
    }

    @Test
    public void exportCopiesTheDatabaseAndRefusesBadNames() throws Exception {
        SettingsFragmentHolder holder = openSettings();
        // An empty name is refused by toast before any file is written.
        export("");
        assertEquals("Database NOT saved, Please enter a filename.", toast());
        export("autosaveDroidwallet");
        assertEquals("Database NOT saved, filename selected is same as auto saved file.", toast());
        // The autosave name is reserved: the export is refused and no file with that name is
        // created.
        assertFalse(exported("autosaveDroidwallet").exists());
        export("mine");
        assertEquals("Saved database: mine to SD Card!", toast());
        // The export is a byte-for-byte copy of the live MoneyDB database file.
        assertEquals(read(holder.getDatabasePath("MoneyDB")), read(exported("mine")));

        db().createExpense(30, 1L, TODAY, "later"); // overwrite the export with the newer data
        click("exportDb");
        // The overwrite button switches the dialog to a list of existing exports, here only
        // "mine", shown without its suffix.
        dialog().findViewById(R.id.overwrite).performClick();
        AppTestSupport.settle();
        assertEquals(1, dialog().getListView().getCount());
        assertEquals("mine", dialog().getListView().getItemAtPosition(0));
        chooseRow(0);
        button(dialog(), OK);
        // After overwriting, the copy again equals the live database, which now includes the 30
        // expense.
        assertEquals(read(holder.getDatabasePath("MoneyDB")), read(exported("mine")));
    }

    @Test
    public void importReplacesTheDatabaseAndTheTabsShowIt() {
        openSettings();
        export("snap");
        db().createExpense(30, 1L, TODAY, "after the export");
        // Seeded 12.50 plus the 30 added after the export gives 42.50 on the overview.
        assertTrue(screen(backToTabs()).contains("Expense|$42.50|"));
        reopenSettings();
        click("importDb");
        // "snap" is the only export, so it sits in row 0.
        chooseRow(0); // snap
        button(dialog(), OK);
        assertEquals("Imported database: snap from SD Card!", toast());
        // The database total is back to the exported 12.50, so the import replaced the later data
        // rather than merging it.
        assertEquals(12.5, db().computeTotalExpenses().getDouble(0), 0.001);
        assertTrue(screen(backToTabs()).contains("Expense|$12.50|"));
    }

    @Test
    public void deleteRemovesTheChosenExportAlsoAfterRecreation() {
        openSettings();
        click("deleteDb");
        // With no exports, only a toast appears and no picker opens.
        assertEquals("No files to Delete.", toast());
        export("old");
        click("deleteDb");
        chooseRow(0);
        // The negative button cancels, and the file stays.
        button(dialog(), AlertDialog.BUTTON_NEGATIVE); // cancelled: kept
        assertTrue(exported("old").exists());
        click("deleteDb"); // the picker reads its flag from the fragment's saved state
        // Recreating destroys the holder and builds a new one while the picker is open.
        holderCtl.recreate();
        AppTestSupport.settle();
        // Android rebuilds an open managed dialog through onCreateDialog(id) after re-creation;
        // Robolectric's managed dialogs skip that, so the test makes the same call.
        holderCtl.get().onCreateDialog(16).show();
        chooseRow(0);
        // The rebuilt picker still deletes the chosen file on OK.
        button(dialog(), OK);
        assertFalse(exported("old").exists());
        assertEquals("DELETED - old from SD Card!", toast());
    }

    @Test
    public void csvWritesOneLinePerTransactionIntoTheNamedFolder() throws Exception {
        SettingsFragmentHolder holder = openSettings();
        // External storage is marked mounted before the CSV export runs.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The description holds a comma, which the CSV line below must not pass through unchanged.
        db().createIncome(100, 1L, TODAY, "pay, march");
        click("csvDb");
        type(dialog(), R.id.di_edittext, "reports");
        button(dialog(), OK);
        File folder = new File(holder.getExternalFilesDir(null), "reports");
        String day = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        // Each line reads "date, amount, type, description" with the date in MM-dd-yyyy; 12.5
        // prints as 12.5 and 100 as 100.0.
        assertEquals(day + ", 12.5, Food, lunch\n", read(new File(folder, "Expenses.dw.csv")));
        // The comma in "pay, march" is written as a semicolon, so the line still splits into four
        // fields.
        assertEquals(day + ", 100.0, Salary, pay; march\n", read(new File(folder, "Income.dw.csv")));

        db().createExpense(7, 1L, TODAY, "more"); // the same folder again asks to overwrite it
        click("csvDb");
        type(dialog(), R.id.di_edittext, "reports");
        button(dialog(), OK);
        // Naming a folder that already exists first asks for confirmation with this title.
        assertEquals("Overwrite contents of folder: reports", shadowOf(dialog()).getTitle().toString());
        button(dialog(), OK);
        // Two lines, 12.5 and 7, show that the file was rewritten rather than appended to, which
        // would give three.
        assertEquals(2, read(new File(folder, "Expenses.dw.csv")).split("\n").length);
        // The chosen folder name is used; no default "CSV" folder is made.
        assertFalse(new File(holder.getExternalFilesDir(null), "CSV").exists());

        click("csvDb"); // the overwrite button lists the existing folders
        dialog().findViewById(R.id.overwrite).performClick();
        AppTestSupport.settle();
        assertEquals("reports", dialog().getListView().getItemAtPosition(0));
    }

    @Test
    public void autoExportRunsAfterTheChosenNumberOfSaves() {
        openSettings();
        // Read after the start, because the recurring pass at launch may already have counted
        // saves.
        int counted = sp().getInt("transaction_counter", 0); // the start's recurring pass counts too
        click("autoexportpreference");
        ((SeekBar) dialog().findViewById(R.id.seeker)).setProgress(counted + 2);
        button(dialog(), OK);
        assertEquals("Current: Save after every " + (counted + 2) + " transaction(s).",
                frag().findPreference("autoexportpreference").getSummary());
        File auto = exported("autosaveDroidwallet");
        TabsActivity tabs = backToTabs();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(4);
        AppTestSupport.settle();
        saveBudget(tabs, "Food");
        assertFalse(auto.exists());
        addExpense(tabs);
        assertTrue(auto.exists());
        // The counter goes back to 0 once the auto export has run.
        assertEquals(0, sp().getInt("transaction_counter", -1));
    }

    /** Adds a budget through the budget tab's form, a save that counts toward the auto export. */
    private static void saveBudget(TabsActivity tabs, String name) {
        // Taps the add button on the budget list, which brings up an AddBudgetFragment.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof BudgetListFragment) f.getView().findViewById(R.id.fab_add_button).performClick();
        AppTestSupport.settle();
        // The form is found by type after settling and filled with the given name and 50, then
        // saved.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof AddBudgetFragment) {
                ((EditText) f.getView().findViewById(R.id.budget_edit_name)).setText(name);
                ((EditText) f.getView().findViewById(R.id.budget_edit_amount)).setText("50");
                f.getView().findViewById(R.id.save_button).performClick();
            }
        AppTestSupport.settle();
    }

    /** Adds an expense through the expense tab's + form, which counts as well. */
    private static void addExpense(TabsActivity tabs) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        AppTestSupport.settle();
        // Income and expense tabs are both ExpenseListFragment; a "type" argument of 0 picks the
        // expense one.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof ExpenseListFragment && f.getArguments().getInt("type") == 0)
                f.getView().findViewById(R.id.fab_add_button).performClick();
        AppTestSupport.settle();
        // The add form is found by the ADD_TRAN_FRAG tag; only the amount is filled, and the other
        // fields keep their defaults.
        View form = tabs.getSupportFragmentManager().findFragmentByTag("ADD_TRAN_FRAG").getView();
        ((EditText) form.findViewById(R.id.transaction_edit_amount)).setText("12");
        form.findViewById(R.id.save_button).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void helpExitAndHome() {
        SettingsFragmentHolder holder = openSettings();
        // Menu item 3 opens a help dialog holding the help_settings_message text.
        shadowOf(holder).clickMenuItem(3);
        assertEquals(holder.getString(R.string.help_settings_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Home finishes with RESULT_CANCELED, unlike back and item 17, which both return 999.
        shadowOf(holder).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(holder).getResultCode());
        assertTrue(holder.isFinishing());
        // A second holder is built from the same intent, because the first one is already
        // finishing.
        SettingsFragmentHolder again = Robolectric.buildActivity(SettingsFragmentHolder.class, settingsIntent).setup().get();
        shadowOf(again).clickMenuItem(17);
        assertEquals(999, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }
}
