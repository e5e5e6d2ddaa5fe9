/*
 * Shows the recurring transactions as group rows, lists the rows of a clicked group in the child
 * CategoryViewerFragment, and applies the popup actions on a row through MoneyDbAdapter. After
 * every change setList rebuilds the groups from the database and reconciles the open group with
 * them. Loading is posted from onResume through listSetter. Dialog callbacks are not saved with
 * the dialogs, so checkDialogStates hands them to recreated dialogs, and popupRecurringId, saved
 * across recreation, tells those callbacks which row to act on.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.HeaderHolder;
import com.norlarix.myapps.droidwallet.Classes.HighlightedRecyclerAdapter;
import com.norlarix.myapps.droidwallet.Classes.RecurringTransaction;
import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.Classes.TransactionParentItem;
import com.norlarix.myapps.droidwallet.Classes.TransparentItemDivider;
import com.norlarix.myapps.droidwallet.DWFragment;
import com.norlarix.myapps.droidwallet.HiddenTabHolder;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.NextDateHelper;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.SettingsFragmentHolder;
import com.norlarix.myapps.droidwallet.TabsActivity;
import com.norlarix.myapps.droidwallet.UpdateRecurringTransactions;
import com.norlarix.myapps.droidwallet.dialogs.DatePickerFragment;
import com.norlarix.myapps.droidwallet.dialogs.DeleteTransactionDialog;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Recurring transactions grouped by interval, with a child CategoryViewerFragment listing the
 * rows of the selected group. The groups of the type passed to newInstance come first, then those
 * of the other type, so recurring income made in the income tab is listed here too. In
 * fragmentStack, 0 marks the child list and 1 the edit form.
 */
public class RecurringListFragment extends DWFragment implements
        CategoryViewerFragment.TransactionViewerPopupMenuInterface {

    /**
     * A group's id is typeFlag * TYPE_STEP + interval_type, so expense and income groups of one
     * interval stay apart (interval flags are below 100).
     */
    private static final int TYPE_STEP = 100;

    /**
     * These tags both show the dialogs and find them again in checkDialogStates, so each must stay
     * distinct.
     */
    private final String DELETE_DIALOG = "RECURRING_DELETE";
    private final String ADD_UNTIL_DIALOG = "RECURRING_ADD_UNTIL";
    private final String CHANGE_NEXT_DIALOG = "RECURRING_CHANGE_NEXT";

    /**
     * 0 is expense and 1 is income (see getParentItems); 1 - transactionTypeFlag gives the other
     * type, so only these two values work.
     */
    private int transactionTypeFlag = 0;
    private boolean isDualPane;
    private MoneyDbAdapter db;
    private GlobalSettings globalSettings;
    /**
     * Loaded in onActivityCreated; getParentItems needs it, and the list load only runs later,
     * posted from onResume.
     */
    private String[] intervals;

    private RecyclerView recyclerView;
    private View emptyListView;
    private HeaderHolder headerHolder;
    private ParentRecyclerAdapter parentRecyclerAdapter;
    private CategoryViewerFragment categoryViewerFragment;
    private TransactionParentItem currentItemSelected = null;
    /**
     * Kept so showAddTransactionFromBackStack can reopen the same edit form; removeAddFragment
     * clears it.
     */
    private Transaction addFragmentTransaction;

    /**
     * The row the last popup was opened on. The dialogs act on it, and it is saved so they still
     * do after the fragment is recreated.
     */
    private long popupRecurringId = -1;

    public static RecurringListFragment newInstance(int type) {
        RecurringListFragment fragment = new RecurringListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The row deleted is popupRecurringId, not the tran the dialog passes back, so the delete also
     * works when the dialog outlives the fragment that opened it. Only the positive button
     * deletes.
     */
    private final DeleteTransactionDialog.DeleteTransactionInterface deleteInterface = new DeleteTransactionDialog.DeleteTransactionInterface() {
        @Override
        public void onDeleteDialogResult(int result, int position, Transaction tran) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                db.deleteRecurringTran(popupRecurringId);
                setList(true);
            }
        }
    };

    private final DatePickerFragment.DatePickerDone addUntilDone = new DatePickerFragment.DatePickerDone() {
        @Override
        public void DateSetFunction(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, as GregorianCalendar expects.
            addRecurringUpTo(new GregorianCalendar(year, monthOfYear, dayOfMonth));
        }
    };

    private final DatePickerFragment.DatePickerDone changeNextDone = new DatePickerFragment.DatePickerDone() {
        @Override
        public void DateSetFunction(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only a date today or later is stored as the changed next date; the other results
            // show a toast and change nothing.
            switch (isNextDateValid(year, monthOfYear, dayOfMonth)) {
                case 0:
                    // Stored in StaticMethods.inDate's format, the format showDatePicker parses
                    // when the picker is opened again.
                    db.updateRecurringDateChangeDate(popupRecurringId,
                            StaticMethods.inDate.format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
                    setList(true);
                    break;
                case 1:
                    Toast.makeText(getActivity(), getString(R.string.err_new_date_before_today), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getActivity(), getString(R.string.err_compare_date_failed), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private final Runnable startSetList = new Runnable() {
        @Override
        public void run() {
            // Reload without animation, then show again whatever fragmentStack says was open
            // (child list or edit form).
            setList(false);
            showCorrectFragmentFromStack(true);
        }
    };

    /**
     * month is zero-based. 0 when the date is today or later, 1 when it is before today, 2 when
     * today's date could not be read back for the comparison.
     */
    public static int isNextDateValid(int year, int month, int day) {
        try {
            // Formatting now with inDate and parsing it back drops whatever inDate does not print,
            // so with a date-only pattern today becomes today at midnight.
            Date today = StaticMethods.inDate.parse(StaticMethods.inDate.format(Calendar.getInstance().getTime()));
            // The picked date is also at midnight, so picking today gives 0 and picking yesterday
            // gives 1.
            return new GregorianCalendar(year, month, day).getTime().before(today) ? 1 : 0;
        } catch (ParseException e) {
            e.printStackTrace();
            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type comes from newInstance; a missing argument reads as 0, the expense type.
        transactionTypeFlag = getArguments().getInt("type");
        setGlobalSettings();
    }

    public void setGlobalSettings() {
        // Set only once: inside TabsActivity the activity's shared instance is used, elsewhere a
        // new one is made for this fragment.
        if (globalSettings == null) {
            if (getActivity() instanceof TabsActivity)
                globalSettings = ((TabsActivity) getActivity()).getGlobalSettings();
            else
                globalSettings = new GlobalSettings(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is made; recyclerView then stays null and setList returns at
        // once.
        if (container == null)
            return null;
        setGlobalSettings();

        // The expense list's layout; the date arrows and the add and info buttons have no use
        // here.
        View view = inflater.inflate(R.layout.expense_sticky_material, container, false);
        // themeSelection 1 gets the light orange header and every other value the dark one.
        view.findViewById(R.id.header_top).setBackgroundResource(globalSettings.themeSelection != 1 ? R.color.orange_900 : R.color.orange_50);
        view.findViewById(R.id.expense_plus).setVisibility(View.GONE);
        view.findViewById(R.id.expense_minus).setVisibility(View.GONE);
        view.findViewById(R.id.fab_add_button).setVisibility(View.GONE);
        view.findViewById(R.id.fab_info_button).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.header_title)).setText(getString(R.string.recurring));

        db = MoneyDbAdapter.getInstance(getActivity());
        // MoneyDbAdapter is a shared instance, so it may have been closed elsewhere; it is
        // reopened here and again in onResume.
        if (!db.isOpen())
            db.open();

        setListView(view);
        return view;
    }

    public void setListView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.header_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Touching the groups while the child list shows closes it; false lets the touch through.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only in single pane, where the child list covers the groups; in dual pane both
                // stay visible.
                if (categoryViewerFragment != null && categoryViewerFragment.isVisible() && !isDualPane) {
                    fragmentStack.clear();
                    onEmptyStack();
                }
                // Returning false lets the RecyclerView still handle the touch, so a click on
                // another group goes through.
                return false;
            }
        });

        emptyListView = v.findViewById(R.id.empty_list);
        StaticMethods.hideEmptyView(emptyListView);
        headerHolder = new HeaderHolder(v, R.id.list_header_total, R.id.list_header_name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("DW", "Recurring activity created.");
        // In dual pane the child list sits beside the groups and is never pushed on fragmentStack
        // (see showTransactionFragment).
        isDualPane = getResources().getBoolean(R.bool.dual_pane);
        intervals = getResources().getStringArray(R.array.time_intervals);
        setHasOptionsMenu(true);

        // The open group and the popup's row come back here; setList later matches the group
        // against fresh data by id.
        if (savedInstanceState != null) {
            currentItemSelected = savedInstanceState.getParcelable("item");
            popupRecurringId = savedInstanceState.getLong("popup_id", -1);
        }

        // 3 is this fragment's tab index, the same one resume passes to getDelayTime.
        if (getActivity() instanceof TabsActivity)
            ((TabsActivity) getActivity()).updateWeakReference(this, 3);

        // A restored child list is hidden until the stack shows it again.
        categoryViewerFragment = (CategoryViewerFragment) getChildFragmentManager().findFragmentById(R.id.category_viewer_fragment_expenses);
        categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), false);
        if (globalSettings.isOldSchool())
            categoryViewerFragment.addColoredDividerLine(getResources().getColor(R.color.orange_900));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DW", "Recurring list resume.");
        // Settings are reread on every resume, since they may have changed in
        // SettingsFragmentHolder.
        if (globalSettings != null)
            globalSettings.updateGlobalSettings(getActivity());
        else
            setGlobalSettings();
        if (!db.isOpen())
            db.open();
        // The load is posted and runs later; the dialogs are reattached at once, so a tap on a
        // restored dialog already reaches this instance.
        resume();
        checkDialogStates();
    }

    /**
     * Posts the list load; the delay comes from TabsActivity for tab 3, or is 50 ms elsewhere.
     */
    public void resume() {
        if (getActivity() instanceof TabsActivity)
            listSetter.postDelayed(startSetList, ((TabsActivity) getActivity()).getDelayTime(3));
        else
            listSetter.postDelayed(startSetList, 50);
    }

    /**
     * Dialogs recreated by the FragmentManager get this instance's callbacks again.
     */
    public void checkDialogStates() {
        FragmentManager fm = getFragmentManager();
        // Null while the fragment is not attached; there are then no dialogs to reattach.
        if (fm == null)
            return;
        DeleteTransactionDialog deleteDialog = (DeleteTransactionDialog) fm.findFragmentByTag(DELETE_DIALOG);
        if (deleteDialog != null)
            deleteDialog.setDeleteInterface(deleteInterface);
        DatePickerFragment addUntil = (DatePickerFragment) fm.findFragmentByTag(ADD_UNTIL_DIALOG);
        if (addUntil != null)
            addUntil.setDatePickerDone(addUntilDone);
        DatePickerFragment changeNext = (DatePickerFragment) fm.findFragmentByTag(CHANGE_NEXT_DIALOG);
        if (changeNext != null)
            changeNext.setDatePickerDone(changeNextDone);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", currentItemSelected);
        outState.putLong("popup_id", popupRecurringId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a posted startSetList so it cannot run on a destroyed fragment.
        listSetter.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the groups. An open group is refreshed, or closed when it has no rows left;
     * otherwise the header shows the number of recurring transactions of both types.
     */
    public void setList(boolean animate) {
        if (recyclerView == null)
            return;
        // A null animator turns off item animations for the unanimated load.
        recyclerView.setItemAnimator(animate ? new DefaultItemAnimator() : null);

        if (parentRecyclerAdapter == null) {
            parentRecyclerAdapter = new ParentRecyclerAdapter(recyclerView, getParentItems());
            recyclerView.setAdapter(parentRecyclerAdapter);
            if (globalSettings.isOldSchool())
                recyclerView.addItemDecoration(new TransparentItemDivider(getActivity(), LinearLayoutManager.VERTICAL, getResources().getColor(R.color.background_color_old_school)));
        } else {
            parentRecyclerAdapter.updateItems(getParentItems());
        }

        TransactionParentItem freshItem = null;
        if (currentItemSelected != null) {
            // Matched by id, which stays the same across reloads because it is made from the type
            // and interval; the object itself is new after every reload.
            for (int i = 0; i < parentRecyclerAdapter.getItemCount(); i++) {
                if (parentRecyclerAdapter.getItem(i).id == currentItemSelected.id)
                    freshItem = parentRecyclerAdapter.getItem(i);
            }
        }
        // The open group is gone (for example its last row was deleted), so the child list closes
        // and the header goes back to the summary.
        if (currentItemSelected != null && freshItem == null && fragmentStack.contains(0)) {
            fragmentStack.clear();
            onEmptyStack();
        } else if (freshItem != null && categoryViewerFragment.isVisible()) {
            // Always the animated path: it reports rows added or removed one by one.
            currentItemSelected = freshItem;
            showTransactionFragment(false);
        } else {
            // The header shows the summary and the count of both types, counting up over 250 ms
            // when animated.
            headerHolder.updateHeaderDisplay(headerHolder.summary, getRecurringCount(), animate ? 250 : 0);
        }
        StaticMethods.checkToShowEmptyView(emptyListView, parentRecyclerAdapter.getItemCount());
    }

    public int getRecurringCount() {
        // Types 0 and 1 together, whichever tab this list belongs to.
        return db.getRecurringListCount(0) + db.getRecurringListCount(1);
    }

    /**
     * One group per type and interval_type, titled with the interval's name and the type, with
     * its row count and the sum of its rows' amounts.
     */
    public ArrayList<TransactionParentItem> getParentItems() {
        ArrayList<TransactionParentItem> items = new ArrayList<>();
        // With transactionTypeFlag 1 the order is income groups, then expense groups.
        for (int type : new int[]{transactionTypeFlag, 1 - transactionTypeFlag}) {
            Cursor cursor = db.getRecurringTypesForList(type, -1);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval_type"));
                TransactionParentItem item = new TransactionParentItem();
                // For example type 1 with interval 3 gives id 103.
                item.id = type * TYPE_STEP + interval;
                item.name = DateRange.getIntervalString(intervals, interval) + " - " + getString(type == 0 ? R.string.expense : R.string.income);
                item.color = getResources().getColor(type == 0 ? R.color.red_500 : R.color.green_500);
                item.transactionCount = cursor.getInt(cursor.getColumnIndexOrThrow("COUNT"));
                double total = 0;
                // Each group's total runs one more query for its rows; the rows of a group are all
                // of one type, so expenses and income are never added together.
                for (Transaction t : getRecurringItems(item))
                    total += t.amount;
                item.amount = StaticMethods.currencyFormat.format(total);
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return items;
    }

    public ArrayList<Transaction> getRecurringItems(TransactionParentItem item) {
        // The reverse of the id: 103 gives type 1 and interval 3.
        int type = (int) (item.id / TYPE_STEP);
        Cursor c = db.getRecurringTransactionsForChild((int) (item.id % TYPE_STEP), type);
        c.moveToFirst();
        ArrayList<Transaction> list = new ArrayList<>();
        while (!c.isAfterLast()) {
            list.add(new RecurringTransaction(type, c, db));
            c.moveToNext();
        }
        c.close();
        return list;
    }

    public boolean onBackPressed() {
        return removeTopFragmentFromStack();
    }

    /**
     * After the edit form saved: the form is popped, which shows the child list again.
     */
    public void onSave(boolean isRecurring) {
        // The form is popped before the reload, so setList then finds the child list as the open
        // screen.
        removeTopFragmentFromStack();
        StaticMethods.setUploadToDropBox(getActivity(), true);
        setList(true);
    }

    /**
     * A pass this fragment started added transactions: the other tabs show them.
     */
    @Override
    public void recurringTaskCompleted() {
        if (getActivity() == null)
            return;
        for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
            // Only expense lists that have a view are reloaded.
            if (f instanceof ExpenseListFragment && f.getView() != null)
                ((ExpenseListFragment) f).resume();
        }
        try {
            ((TabsActivity) getActivity()).resetRecurringAndBudgetLists(true, false);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids as CategoryViewerFragment.createPopupForReuccing numbers them: 0 edit, 1 add next date,
     * 2 add until, 3 change next, 4 skip one, 5 original date, 6 activate or deactivate,
     * 7 delete; without different dates there is no 5, so the later ids are one lower.
     */
    @Override
    public void onPopupMenuSelected(int id, int childPosition, Transaction child, View view) {
        // The child rows are RecurringTransaction objects, since getRecurringItems builds them.
        RecurringTransaction recurring = (RecurringTransaction) child;
        popupRecurringId = recurring.transactionId;
        // Lines the id up with the full menu: without different dates a pick of 5 (activate)
        // becomes 6, and 6 (delete) becomes 7.
        if (!recurring.differentDates && id >= 5)
            id++;

        // The row is read fresh from the database, so the dates and is_active used below are
        // current even when the list is stale; it is closed after the switch, also when a date
        // fails to parse.
        Cursor row = db.fetchRecurringTransaction(popupRecurringId);
        row.moveToFirst();
        String nextDateAdd = row.getString(row.getColumnIndexOrThrow("next_date_add"));
        String changedNextDate = row.getString(row.getColumnIndexOrThrow("changed_next_date"));
        try {
            switch (id) {
                case 0:
                    showAddTransactionFragment(recurring);
                    break;
                case 1:
                    // Up to next_date_add, so exactly the next occurrence is added.
                    Calendar next = Calendar.getInstance();
                    next.setTime(StaticMethods.inDate.parse(nextDateAdd));
                    addRecurringUpTo(next);
                    break;
                case 2:
                    // Both pickers open on the row's changed next date.
                    showDatePicker(ADD_UNTIL_DIALOG, changedNextDate, addUntilDone);
                    break;
                case 3:
                    showDatePicker(CHANGE_NEXT_DIALOG, changedNextDate, changeNextDone);
                    break;
                case 4:
                    // The step the recurring pass makes after adding, without the adding.
                    NextDateHelper helper = new NextDateHelper();
                    // The helper gets the current and changed next dates, the interval and the
                    // first date, and its computed next date is written straight to the row.
                    helper.setCalendarDate(StaticMethods.inDate.parse(nextDateAdd));
                    helper.setChangedDate(StaticMethods.inDate.parse(changedNextDate));
                    helper.setInterval(row.getInt(row.getColumnIndexOrThrow("interval_type")));
                    helper.setStartDateString(row.getString(row.getColumnIndexOrThrow("first_date")));
                    db.updateRecurringNextdate(popupRecurringId, helper.setAndGetNextDateForDatabase());
                    setList(true);
                    break;
                case 5:
                    // Sets the changed date back to next_date_add, undoing an earlier change of
                    // the next date.
                    db.updateRecurringDateChangeDate(popupRecurringId, nextDateAdd);
                    setList(true);
                    break;
                case 6:
                    // is_active 1 is stored as false and any other value as true.
                    db.updateRecurringIsActive(popupRecurringId, row.getInt(row.getColumnIndexOrThrow("is_active")) != 1);
                    setList(true);
                    break;
                case 7:
                    createDeleteDialog(recurring, childPosition);
                    break;
            }
        } catch (ParseException e) {
            // When a date cannot be parsed the action is skipped; the row is still closed below.
            e.printStackTrace();
        }
        row.close();
    }

    /**
     * Adds every occurrence of the popup's row due up to date and moves its next date on; the
     * task then calls recurringTaskCompleted and setList.
     */
    public void addRecurringUpTo(Calendar date) {
        // The task works only on popupRecurringId's row and reports back to this fragment when
        // done.
        UpdateRecurringTransactions updater = new UpdateRecurringTransactions(this, getActivity(), date, popupRecurringId, 1);
        updater.setViewToAnimate(getView());
        updater.execute();
    }

    public void showDatePicker(String tag, String dbDate, DatePickerFragment.DatePickerDone listener) throws ParseException {
        Calendar c = Calendar.getInstance();
        c.setTime(StaticMethods.inDate.parse(dbDate));
        // Calendar.MONTH is zero-based, as the listeners expect back.
        DatePickerFragment picker = DatePickerFragment.newInstance(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.setDatePickerDone(listener);
        // The tag lets checkDialogStates find this picker again after recreation.
        picker.show(getFragmentManager(), tag);
    }

    private void createDeleteDialog(RecurringTransaction recurring, int position) {
        DeleteTransactionDialog dialog = DeleteTransactionDialog.newInstance(getString(R.string.delete_recurring),
                "Transaction: " + recurring.categoryName + "\nAmount: " + recurring.amountString
                        + "\nNext date: " + recurring.dateToDisplay + "\n\nDelete this recurring transaction?", recurring, position);
        // Set for this instance; after recreation checkDialogStates sets it again.
        dialog.setDeleteInterface(deleteInterface);
        dialog.show(getFragmentManager(), DELETE_DIALOG);
    }

    /**
     * The edit form (add flag 2) for the row, in its own type; the child list slides out first.
     */
    public void showAddTransactionFragment(RecurringTransaction recurring) {
        showUpEnabled(true);
        showShadowFragment(R.id.container_shadow);
        int animTime = 0;
        // When the child list is showing, the form waits the platform's short animation time while
        // the list slides out; otherwise it opens at once.
        if (categoryViewerFragment.isVisible()) {
            categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
            animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        addFragmentTransaction = recurring;
        StaticMethods.showAddTransactionFragment(2, recurring.transactionFlag, recurring, getActivity().getSupportFragmentManager(), animTime);
        // Pushing 1 makes back or up close the form, and the menu rebuild updates the up arrow.
        fragmentStack.add(1);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showTransactionFragment(boolean skipAnimation) {
        showUpEnabled(!isDualPane);
        // 0 is pushed only once, however often a group is shown, so one back closes the child
        // list.
        if (!fragmentStack.contains(0) && !isDualPane)
            fragmentStack.add(0);
        showShadowFragment(R.id.container_shadow);
        headerHolder.updateHeaderDisplay(currentItemSelected.name, currentItemSelected.transactionCount, skipAnimation ? 0 : 250);
        categoryViewerFragment.showTransactionFragment(getChildFragmentManager(), R.layout.transaction_child_material,
                getRecurringItems(currentItemSelected), (int) (currentItemSelected.id / TYPE_STEP), !skipAnimation);
    }

    @Override
    public void removeTransactionFragment() {
        categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
    }

    @Override
    public void showAddTransactionFromBackStack() {
        // Only when a form was open; otherwise nothing is shown.
        if (addFragmentTransaction != null)
            StaticMethods.showAddTransactionFragment(2, addFragmentTransaction.transactionFlag, addFragmentTransaction, getActivity().getSupportFragmentManager(), 0);
    }

    @Override
    public void removeAddFragment() {
        StaticMethods.removeAddFragment(getActivity().getSupportFragmentManager(), "ADD_TRAN_FRAG");
        addFragmentTransaction = null;
    }

    @Override
    public void showPieChartFragment(boolean animate) {
    }

    @Override
    public void onEmptyStack() {
        removeShadowFragment(R.id.container_shadow);
        // In dual pane the selection and its highlight stay, since the child list stays beside the
        // groups.
        if (!isDualPane) {
            currentItemSelected = null;
            parentRecyclerAdapter.resetAllToNonSelected();
        }
        removeTransactionFragment();
        // The header goes back to the summary and the count of both types.
        headerHolder.updateHeaderDisplay(headerHolder.summary, getRecurringCount(), 250);
        showUpEnabled(false);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void increaseDateArrowClicked() {
    }

    @Override
    public void decreaseDateArrowClicked() {
    }

    public void showUpEnabled(boolean value) {
        // Inside HiddenTabHolder the up arrow always shows, whatever value is; elsewhere it is set
        // only while this fragment is visible.
        if (getActivity() instanceof HiddenTabHolder)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else if (isVisible())
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(value);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        showUpEnabled(!fragmentStack.isEmpty());
        // Item ids 4 (settings) and 3 (help) are the ones onOptionsItemSelected handles.
        MenuItem seMenu = menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.ic_settings_white_24dp);
        MenuItemCompat.setShowAsAction(seMenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem helpMenu = menu.add(0, 3, 0, R.string.help).setIcon(R.drawable.ic_help_white_24dp);
        MenuItemCompat.setShowAsAction(helpMenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                removeTopFragmentFromStack();
                return true;
            case 3:
                showHelp();
                return true;
            case 4:
                // Settings are opened for a result with request code 12345.
                startActivityForResult(new Intent(getActivity(), SettingsFragmentHolder.class), 12345);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showHelp() {
        String message = "** Recurring **\nRecurring expenses and income are made by checking the recurring box "
                + "when adding a transaction in the Expense or Income tab. Each one is added again on its next date "
                + "when the app opens.\n"
                + "\n** SUMMARY LIST **\nOne row for each Date Range and type, with how many transactions recur "
                + "that way and their total. Clicking on a row lists them with their next dates.\n"
                + "\n** OPTIONS **\nClick a recurring transaction to edit it, add its next date now, add every date "
                + "up to a date you pick, change or skip its next date, deactivate or activate it, or delete it. "
                + "An inactive one is not added.";
        showHelp(getActivity(), message);
    }

    /**
     * Highlights the selected group by comparing each item's id with selectedId, so the highlight
     * survives a reload that replaces the item objects.
     */
    public class ParentRecyclerAdapter extends HighlightedRecyclerAdapter<TransactionParentItem, ParentRecyclerAdapter.ViewHolder> {

        public ParentRecyclerAdapter(RecyclerView recyclerView, ArrayList<TransactionParentItem> items) {
            super(recyclerView, items);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The old-school setting chooses the row layout; the count view may be missing from it
            // (see onBindViewHolder).
            View v = LayoutInflater.from(parent.getContext()).inflate(globalSettings.isOldSchool()
                    ? R.layout.header_material_oldschool : R.layout.header_material, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TransactionParentItem item = mDataSet.get(position);
            holder.mainLayout.setSelected(selectedId == item.id);
            holder.title.setText(item.name);
            holder.amount.setText(item.amount);
            holder.color.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(item.color));
            // The count view is absent in one of the two row layouts.
            if (holder.count != null)
                holder.count.setText(item.transactionCount + " " + getString(R.string.transactions));
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View mainLayout;
            public View color;
            public TextView title;
            public TextView amount;
            public TextView count;

            public ViewHolder(View v) {
                super(v);
                mainLayout = v.findViewById(R.id.trans_item_relative_layout);
                title = (TextView) v.findViewById(R.id.header_name);
                amount = (TextView) v.findViewById(R.id.header_total);
                count = (TextView) v.findViewById(R.id.header_transaction_count);
                color = v.findViewById(R.id.header_line_holder);
                // Group rows have no popup, so their more button is hidden.
                v.findViewById(R.id.more_menu).setVisibility(View.GONE);
                mainLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The group is marked selected first, then the child list is filled with its rows.
                viewHolderItemClicked(v, mDataSet.get(getPosition()).id);
                currentItemSelected = mDataSet.get(getPosition());
                showTransactionFragment(false);
            }
        }
    }
}
