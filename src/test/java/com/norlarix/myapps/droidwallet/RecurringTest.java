/*
 * Drives the RECUR tab under Robolectric. Recurring rows are seeded straight through
 * MoneyDbAdapter, the app is launched on pager page 3, and each test clicks a group row to open
 * its child list, then picks popup entries or dialogs the way a tap would. Results are checked
 * both in the views and in the stored next_date_add, changed_next_date and is_active columns, read
 * back through cursors. The popup a row click produces is read from the row holder's private "pop"
 * field. Every action ends with AppTestSupport.settle(), so fragments, dialogs and list updates
 * are committed before the next step.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlarix.myapps.droidwallet.Fragments.RecurringListFragment;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The RECUR tab (issue 7): the grouped list, the popup of a row, and the recurring pass. */
@RunWith(RobolectricTestRunner.class)
public class RecurringTest {
    /**
     * Kept so the recreation test can stop and destroy the launched activity and reuse its intent.
     */
    private ActivityController<TabsActivity> controller;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        // setUp only resets statics; the database is opened lazily by db().
        AppTestSupport.resetStatics();
    }

    // ---- helpers ----

    private static MoneyDbAdapter db() {
        // The shared adapter is opened on first use, so helpers can call db() before or after the
        // app has launched.
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        if (!db.isOpen()) db.open();
        return db;
    }

    /** Today plus n days, as the database stores dates. */
    private static String day(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        // Uses the app's inDate format, the one stored in the date columns, so results compare as
        // plain strings.
        return StaticMethods.inDate.format(c.getTime());
    }

    private static long weekly(int nextInDays, String comment, double amount, int typeFlag) {
        // The previous date is one week before the next, so weekly(3, ...) is next due in three
        // days and was last due four days ago. The list test shows interval 1 grouped as Weekly
        // and 4 as Monthly, with flag 0 as Expense and 1 as Income.
        return db().createRecurringTransaction(1, day(nextInDays - 7), day(nextInDays), comment, amount, 1, typeFlag);
    }

    /** next_date_add, changed_next_date and is_active of a recurring row, or null when it is gone. */
    private static String[] row(long id) {
        Cursor c = db().fetchRecurringTransaction(id);
        try {
            // A missing id gives null, which the delete test relies on.
            if (!c.moveToFirst()) return null;
            return new String[] {c.getString(c.getColumnIndexOrThrow("next_date_add")),
                    c.getString(c.getColumnIndexOrThrow("changed_next_date")), c.getString(c.getColumnIndexOrThrow("is_active"))};
        } finally {
            // Closed in finally even when a column lookup throws.
            c.close();
        }
    }

    /** "date amount comment" of every expense. */
    private static List<String> expenses() {
        List<String> out = new ArrayList<>();
        Cursor c = db().fetchAllExpensesforCSV();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            out.add(c.getString(c.getColumnIndexOrThrow("date")) + " " + c.getDouble(c.getColumnIndexOrThrow("t_amount"))
                    + " " + c.getString(c.getColumnIndexOrThrow("t_comment")));
        c.close();
        return out;
    }

    /** Launches the app and selects the RECUR tab. */
    private RecurringListFragment openTab() {
        controller = AppTestSupport.launch();
        tabs = controller.get();
        ViewPager pager = tabs.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        AppTestSupport.settle();
        // Checks that the page really is RECUR rather than relying on the index alone.
        assertEquals("RECUR", pager.getAdapter().getPageTitle(3).toString());
        return recurringFragment();
    }

    private RecurringListFragment recurringFragment() {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof RecurringListFragment) return (RecurringListFragment) f;
        // Throws instead of returning null, so a missing tab fails with a clear message.
        throw new AssertionError("no RecurringListFragment");
    }

    private static RecyclerView groups(RecurringListFragment f) {
        return f.getView().findViewById(R.id.header_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Row index of a list, scrolled into view (the test screen shows only two group rows). */
    private static View item(RecyclerView list, int index) {
        // Scrolls first and lets the layout run, because the holder is null for a row not on
        // screen.
        list.scrollToPosition(index);
        AppTestSupport.settle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Clicks a group row and returns the child list it opens. */
    private static RecyclerView openGroup(RecurringListFragment f, int index) {
        // The click goes to this inner layout of the group row; the children then appear in
        // transaction_recycler.
        item(groups(f), index).findViewById(R.id.trans_item_relative_layout).performClick();
        AppTestSupport.settle();
        return f.getView().findViewById(R.id.transaction_recycler);
    }

    /** Clicks a child row and returns the popup it shows. */
    private static PopupMenu popup(RecyclerView children, int index) throws Exception {
        View row = item(children, index);
        // The click builds the popup and keeps it in the holder's private "pop" field, which is
        // read below by reflection.
        row.performClick();
        RecyclerView.ViewHolder holder = children.getChildViewHolder(row);
        Field pop = holder.getClass().getDeclaredField("pop");
        pop.setAccessible(true);
        return (PopupMenu) pop.get(holder);
    }

    /** Picks the popup entry with this id, as a tap on it does. */
    private static void choose(RecyclerView children, int index, int id) throws Exception {
        // Runs the entry's action directly; in these tests 0 is edit, 1 add next, 2 add until, 3
        // change next and 4 skip.
        popup(children, index).getMenu().performIdentifierAction(id, 0);
        AppTestSupport.settle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Sets the date picker shown under tag to today plus n days and presses OK. */
    private void pickDate(String tag, int n) {
        DatePickerDialog picker = (DatePickerDialog) dialog(tag).getDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        // Sets the date, then presses the positive button, so the dialog's date listener sees the
        // picked date as it would after a user tap.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
    }

    // ---- job 1: the list ----

    @Test
    public void listGroupsByIntervalAndOpensTheRows() throws Exception {
        // Four rows: monthly rent 10, a monthly gym 20 made inactive, and a weekly bus 5 as
        // expenses, plus a monthly pay 100 as income.
        db().createRecurringTransaction(4, day(-20), day(10), "rent", 10, 2, 0);
        long off = db().createRecurringTransaction(4, day(-19), day(11), "gym", 20, 5, 0);
        db().updateRecurringIsActive(off, false);
        weekly(3, "bus", 5, 0);
        db().createRecurringTransaction(4, day(-20), day(10), "pay", 100, 1, 1);

        RecurringListFragment f = openTab();
        RecyclerView groups = groups(f);
        assertEquals(3, groups.getAdapter().getItemCount());
        // The inactive gym still counts, so the monthly expense group totals 10+20=30 over 2 rows;
        // groups come weekly first, and expense before income.
        String[][] want = {{"Weekly - Expense", "5", "1"}, {"Monthly - Expense", "30", "2"}, {"Monthly - Income", "100", "1"}};
        for (int i = 0; i < want.length; i++) {
            View g = item(groups, i);
            assertEquals(want[i][0], text(g, R.id.header_name));
            assertEquals(StaticMethods.currencyFormat.format(Double.parseDouble(want[i][1])), text(g, R.id.header_total));
            assertEquals(want[i][2] + " " + tabs.getString(R.string.transactions), text(g, R.id.header_transaction_count));
        }

        RecyclerView children = openGroup(f, 1);
        assertEquals(2, children.getAdapter().getItemCount());
        View rent = item(children, 0), gym = item(children, 1);
        // Type 2 shows as "Housing".
        assertEquals("Housing", text(rent, R.id.bl_type));
        assertEquals(StaticMethods.currencyFormat.format(10), text(rent, R.id.bl_amount));
        assertEquals("rent", text(rent, R.id.bl_comment));
        // The child shows its next date, stored in inDate and displayed in outDate.
        assertEquals(StaticMethods.outDate.format(StaticMethods.inDate.parse(day(10))), text(rent, R.id.bl_date));
        assertEquals("gym", text(gym, R.id.bl_comment));
        // The inactive row is dimmed, the active one not.
        assertFalse(rent.findViewById(R.id.activation_highlighter).isSelected());
        assertEquals(1f, rent.findViewById(R.id.header_line_holder).getAlpha(), 0.001);
        assertTrue(gym.findViewById(R.id.activation_highlighter).isSelected());
        assertEquals(0.2f, gym.findViewById(R.id.header_line_holder).getAlpha(), 0.001);
    }

    // ---- job 2: the popup ----

    @Test
    public void editSavesTheRecurringRow() throws Exception {
        long id = weekly(3, "bus", 5, 0);
        RecurringListFragment f = openTab();
        // Entry 0 on the only weekly row opens the edit form under ADD_TRAN_FRAG, filled from that
        // row.
        choose(openGroup(f, 0), 0, 0);

        View form = tabs.getSupportFragmentManager().findFragmentByTag("ADD_TRAN_FRAG").getView();
        TextView amount = form.findViewById(R.id.transaction_edit_amount);
        assertEquals("5.0", amount.getText().toString());
        amount.setText("7.5");
        ((TextView) form.findViewById(R.id.transaction_edit_comment)).setText("tram");
        // The form takes the next date through its picker, refusing one before today.
        View date = form.findViewById(R.id.transaction_date);
        // A bare ACTION_UP on the date field is what opens the date_picker dialog.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppTestSupport.settle();
        pickDate("date_picker", -1);
        // A date one day back is refused with a toast, so the field is tapped again for a valid
        // one.
        assertEquals(tabs.getString(R.string.err_new_date_before_today), ShadowToast.getTextOfLatestToast());
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppTestSupport.settle();
        pickDate("date_picker", 5);
        form.findViewById(R.id.save_button).performClick();
        AppTestSupport.settle();

        // Saving removes the form and refreshes the open child list.
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("ADD_TRAN_FRAG"));
        View child = item(f.getView().findViewById(R.id.transaction_recycler), 0);
        assertEquals("tram", text(child, R.id.bl_comment));
        assertEquals(StaticMethods.currencyFormat.format(7.5), text(child, R.id.bl_amount));
        // Editing leaves next_date_add on day 3 and stores the picked day 5 in changed_next_date.
        assertEquals(day(3), row(id)[0]);
        assertEquals(day(5), row(id)[1]);
    }

    @Test
    public void addNextDateAndAddUntilAddTheOccurrences() throws Exception {
        long id = weekly(3, "bus", 5, 0);
        RecyclerView children = openGroup(openTab(), 0);

        // Add next stores one expense on the next date (day 3) and moves next_date_add a week on,
        // to day 10.
        choose(children, 0, 1);
        assertEquals(List.of(day(3) + " 5.0 bus"), expenses());
        assertEquals(day(10), row(id)[0]);

        choose(children, 0, 2);
        // Adding until day 17 stores each due date from 10 through 17; next_date_add lands on the
        // first date past it, 24, and the row then shows that date.
        pickDate("RECURRING_ADD_UNTIL", 17);
        assertEquals(List.of(day(3) + " 5.0 bus", day(10) + " 5.0 bus", day(17) + " 5.0 bus"), expenses());
        assertEquals(day(24), row(id)[0]);
        assertEquals(StaticMethods.outDate.format(StaticMethods.inDate.parse(day(24))), text(item(children, 0), R.id.bl_date));
    }

    @Test
    public void changeNextSkipOneAndOriginalDate() throws Exception {
        long id = weekly(3, "bus", 5, 0);
        RecyclerView children = openGroup(openTab(), 0);

        // A date before today is refused (isNextDateValid 1); today is accepted (0).
        choose(children, 0, 3);
        pickDate("RECURRING_CHANGE_NEXT", -1);
        assertEquals(tabs.getString(R.string.err_new_date_before_today), ShadowToast.getTextOfLatestToast());
        // The refused date leaves changed_next_date on day 3.
        assertEquals(day(3), row(id)[1]);
        choose(children, 0, 3);
        pickDate("RECURRING_CHANGE_NEXT", 0);
        assertEquals(day(3), row(id)[0]);
        // Today is accepted and only changed_next_date moves; next_date_add stays on day 3.
        assertEquals(day(0), row(id)[1]);

        // With the dates apart the popup gains "original date" at 5, which restores next_date_add.
        PopupMenu menu = popup(children, 0);
        // The popup has 8 entries while the dates differ and goes back to 7 once they are
        // restored.
        assertEquals(8, menu.getMenu().size());
        assertEquals(tabs.getString(R.string.original_date), menu.getMenu().findItem(5).getTitle().toString());
        menu.getMenu().performIdentifierAction(5, 0);
        AppTestSupport.settle();
        assertEquals(day(3), row(id)[1]);
        assertEquals(7, popup(children, 0).getMenu().size());

        // Skip one moves both dates on one interval and adds nothing.
        choose(children, 0, 4);
        assertEquals(day(10), row(id)[0]);
        assertEquals(day(10), row(id)[1]);
        assertTrue(expenses().isEmpty());
    }

    @Test
    public void deactivateAndDeleteAfterConfirmation() throws Exception {
        long id = weekly(3, "bus", 5, 0);
        RecurringListFragment f = openTab();
        RecyclerView children = openGroup(f, 0);

        // Entry 5 here flips is_active: off first, with the row marked and the entry renamed to
        // activate, then back on.
        choose(children, 0, 5);
        assertEquals("0", row(id)[2]);
        assertTrue(item(children, 0).findViewById(R.id.activation_highlighter).isSelected());
        assertEquals(tabs.getString(R.string.activate), popup(children, 0).getMenu().findItem(5).getTitle().toString());
        choose(children, 0, 5);
        assertEquals("1", row(id)[2]);

        choose(children, 0, 6);
        // Delete asks first: Cancel keeps the row and OK removes it, and with no recurring rows
        // left the group list is empty.
        AlertDialog confirm = (AlertDialog) dialog("RECURRING_DELETE").getDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle();
        assertNotNull(row(id));
        choose(children, 0, 6);
        ((AlertDialog) dialog("RECURRING_DELETE").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertNull(row(id));
        assertEquals(0, groups(f).getAdapter().getItemCount());
    }

    /** The edit form still saves its own row after the app was stopped and its state parcelled. */
    @Test
    public void editAfterRecreationUpdatesTheSameRow() throws Exception {
        long id = weekly(3, "bus", 5, 0);
        choose(openGroup(openTab(), 0), 0, 0);

        // The state is saved after stop, then sent through a Parcel, so only what survives
        // parcelling reaches the new activity.
        controller.pause().stop();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader is set so the app's own parcelable types in the bundle can be read
        // back.
        restored.setClassLoader(getClass().getClassLoader());
        // Same intent with the restored bundle; the form should reappear under its tag, holding
        // the row it edits.
        tabs = Robolectric.buildActivity(TabsActivity.class, controller.getIntent()).setup(restored).get();
        AppTestSupport.settle();

        View form = tabs.getSupportFragmentManager().findFragmentByTag("ADD_TRAN_FRAG").getView();
        ((TextView) form.findViewById(R.id.transaction_edit_amount)).setText("8");
        form.findViewById(R.id.save_button).performClick();
        AppTestSupport.settle();
        Cursor c = db().fetchRecurringTransaction(id);
        c.moveToFirst();
        // The stored amount of the original id changes to 8, so the re-created form still points
        // at that row.
        assertEquals(8.0, c.getDouble(c.getColumnIndexOrThrow("t_amount")), 0);
        c.close();
    }
}
