/*
 * Shows one tab of transactions, expenses when the "type" argument is 0 and income when it is 1,
 * grouped into parent rows by date or by category for the current DateRange, with a header total,
 * date arrows, search and an options menu. Each parent list, total and child list comes from
 * MoneyDbAdapter cursors queried with the range's start and end strings plus searchQuery and
 * dateQuery. Tapping a row stores it in currentItemSelected and opens its transactions in the
 * child CategoryViewerFragment; the add-transaction form and the pie chart are other overlays.
 * Which overlay is open is tracked in the inherited fragmentStack as 0 (transaction list), 1 (add
 * form) or 2 (pie chart), and the menu, up button and floating buttons are set from it. The
 * lifecycle runs onCreate (type), onCreateView and onViewCreated (views), onActivityCreated (saved
 * state, child fragment), then onResume, which sets up the date range and posts startListSetter to
 * fill the list after a delay.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.HeaderHolder;
import com.norlarix.myapps.droidwallet.Classes.HighlightedRecyclerAdapter;
import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.Classes.TransactionParentItem;
import com.norlarix.myapps.droidwallet.Classes.TransparentItemDivider;
import com.norlarix.myapps.droidwallet.DWFragment;
import com.norlarix.myapps.droidwallet.HiddenTabHolder;
import com.norlarix.myapps.droidwallet.ManageCategories;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.SettingsFragmentHolder;
import com.norlarix.myapps.droidwallet.TabsActivity;
import com.norlarix.myapps.droidwallet.dialogs.ColorPickerDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.DateRangeDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.DeleteTransactionDialog;
import com.norlarix.myapps.droidwallet.dialogs.ListDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.melnykov.fab.FloatingActionButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the CategoryViewerFragment popup callbacks, so edit, copy, repeat and delete chosen
 * on a transaction row come back to onPopupMenuSelected here.
 */
public class ExpenseListFragment extends DWFragment implements
        CategoryViewerFragment.TransactionViewerPopupMenuInterface {

    /**
     * List of parent rows; it stays null until setListView runs, and setParentList returns early
     * while it is null.
     */
    private RecyclerView recyclerView;


    /**
     * Shared adapter from MoneyDbAdapter.getInstance; onCreateView, onActivityCreated and onResume
     * each reopen it if it is closed, because every list and total here is read through it.
     */
    private MoneyDbAdapter db;

    /**
     * Created on the first setParentList call; later calls only swap its items, and many methods
     * (onEmptyStack, the arrow handlers) dereference it without a null check, so they assume the
     * list has been filled once.
     */
    private ParentRecyclerAdapter parentRecyclerAdapter;

    /**
     * Taken from TabsActivity when hosted there, otherwise built for the activity; onResume
     * refreshes it, and it supplies theme, default interval, linking and reset options.
     */
    private GlobalSettings globalSettings;

    /**
     * Dialog tags differ per type so that the expense and income instances each find their own
     * dialog again in checkDialogStates after recreation.
     */
    private final String EXPENSE_DATE_DIALOG = "EXPENSE_DATE_RANGE";
    private final String INCOME_DATE_DIALOG = "INCOME_DATE_RANGE";
    /**
     * 0 selects expense queries, red colors and pager index 1; 1 selects income queries, green
     * colors and pager index 2. Set from the "type" argument in onCreate.
     */
    private int transactionTypeFlag = 0;
    /**
     * Read from the dual_pane resource in onActivityCreated; when true the transaction list sits
     * beside the parent list and is not pushed onto fragmentStack.
     */
    private boolean isDualPane;

    // flag for sorting data set: 0 groups by date, 1 by transaction type (default).
    private int filterFlag = 1;


    // flag for dialog: set when Type of Interval is chosen.
    private int datePosition = 0;

    /**
     * Header title showing the short text of the date range; written through a post in
     * updateDateDisplay.
     */
    private TextView dateDisplay;

    /**
     * State of the add-transaction form captured while it is hidden (for example by the pie chart)
     * so showAddTransactionFromBackStack can rebuild it; onEmptyStack and removeAddFragment reset
     * them to null and -1.
     */
    private Transaction addFragmentTransaction;
    private int addTransactionFlag;

    /**
     * Wraps the header total and name views found in setListView.
     */
    private HeaderHolder headerHolder;

    /**
     * Child fragment found by id in onActivityCreated; it hosts the transaction list for the
     * selected parent row.
     */
    private CategoryViewerFragment categoryViewerFragment;

    /**
     * Parent row whose transactions are shown; queries use its name in date grouping and its id in
     * type grouping. Saved as "item"; onEmptyStack clears it only in single pane.
     */
    private TransactionParentItem currentItemSelected = null;

    /**
     * Start and end of the shown period; when globalSettings.isLinked it is the same object as
     * StaticMethods.linkedDateRange, so moving it moves every linked tab.
     */
    private DateRange dateRange;

    /**
     * View shown instead of the list when there are no rows; toggled through
     * StaticMethods.checkToShowEmptyView.
     */
    private View emptyListView;

    /**
     * fabAdd opens a new add form; fabInfo toggles the pie chart legend and is shown only while
     * the chart is up.
     */
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabInfo;


    /**
     * Both are passed, with the date bounds, to every parent, total and child query, so changing
     * them and reloading filters all three together.
     */
    private String searchQuery = "";
    private String dateQuery = "";

    /**
     * Callers must use this (or set a "type" argument) because onCreate reads getArguments()
     * without a null check.
     */
    public static ExpenseListFragment newInstance(int type){
        ExpenseListFragment expenseListFragment = new ExpenseListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        expenseListFragment.setArguments(args);
        return expenseListFragment;
    }

    /**
     * Tags for the grouping dialog, one per type.
     */
    private final String EXPENSE_FILTER_DIALOG = "FILTER_DIALOG_EXPENSE";
    private final String INCOME_FILTER_DIALOG = "FILTER_DIALOG_INCOME";

    /**
     * Tags for the delete confirmation dialog, one per type.
     */
    private final String EXPENSE_OK_CANCEL_DIALOG = "EXPENSE_OK_CANCEL";
    private final String INCOME_OK_CANCEL_DIALOG = "INCOME_OK_CANCEL";

    /**
     * Kept as a field so checkDialogStates can hand it to a restored dialog. Only the positive
     * button deletes: the row is removed from the database, then from the child list at the
     * dialog's position, then the parents are reloaded so their totals and counts match.
     */
    private DeleteTransactionDialog.DeleteTransactionInterface deleteTransactionInterface = new DeleteTransactionDialog.DeleteTransactionInterface() {
        @Override
        public void onDeleteDialogResult(int result, int position, Transaction tran) {
            if(result == DialogInterface.BUTTON_POSITIVE)
            {
                db.deleteExpense(tran.transactionId, transactionTypeFlag);
                categoryViewerFragment.removeItem(position);
                setParentList(true);
            }
        }
    };

    /**
     * A negative position means nothing was chosen and the range stays as it is. Otherwise the
     * list position is mapped to an interval flag, applied to dateRange, and TabsActivity is told
     * which pager (1 expense, 2 income) changed.
     */
    public final DateRangeDialogFragment.DateRangeResult dateRangeResult = new DateRangeDialogFragment.DateRangeResult() {
        @Override
        public void dateRangeResult(int position) {
            if(position < 0)
                return;

            datePosition = DateRange.getIntervalFlag(position);
            dateRange.setIntervalType(datePosition, globalSettings.revertToCurrent, "Expenses "+transactionTypeFlag);
            // The cast fails when the host is not TabsActivity; the exception is only logged and
            // the refresh below still runs.
            try
            {
                ((TabsActivity) getActivity()).setInformationChanger(transactionTypeFlag == 0 ? 1 : 2);
            }
            catch(ClassCastException e)
            {
                e.printStackTrace();
            }

            // Parents are reloaded first so the child refresh and header below read the new range.
            setParentList(true);

            // In single pane with the transaction list open, its header and rows are redone for
            // the same selected item; otherwise only the overall total in the header is updated.
            if(categoryViewerFragment.isVisible() && !isDualPane)
            {
                setChildHeader();

                if(currentItemSelected != null)
                    categoryViewerFragment.updateDataSet(getCategorySpecificTransactions(), true);

                checkToShowEmptyFragment("decrease", categoryViewerFragment.getCategoryCount());
            }
            else
            {
                headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));
            }
            // Direction 2 makes an open pie chart redraw for the new range rather than step it.
            checkPieChartFragmentForChangeChart(2);
        }
    };

    /**
     * The chosen index becomes filterFlag, so the dialog options must stay in the order "By Date"
     * (0), "By Transaction Type" (1). The stack is cleared first because a row selected under the
     * old grouping has no meaning under the new one.
     */
    private final ListDialogFragment.ListDialogResult filterDialogResult = new ListDialogFragment.ListDialogResult() {
        @Override
        public void listDialogResult(int result, Bundle args) {
            filterFlag = result;
            fragmentStack.clear();
            onEmptyStack();

            setParentList(true);
        }
    };

    /**
     * Posted from resume after a delay; fills the list without animation, then restores whichever
     * overlay the inherited stack says was open.
     */
    private Runnable startListSetter = new Runnable() {
        @Override
        public void run() {
            setParentList(false);
            showCorrectFragmentFromStack(true);
        }
    };

    public ExpenseListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("DW", "activity created view for expense fragment");

        // onCreate normally sets this already; the check covers a view rebuilt before onCreate has
        // run for this instance.
        if(globalSettings == null)
        {
            if(getActivity() instanceof TabsActivity)
                globalSettings = ((TabsActivity) getActivity()).getGlobalSettings();
            else
                globalSettings = new GlobalSettings(getActivity());
        }

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

        View result = inflater.inflate(R.layout.expense_sticky_material, container, false);

        // Header color follows the type: red for expenses, green for income, the light 50 shade
        // when themeSelection is 1 and the dark 900 shade otherwise.
        if (transactionTypeFlag == 0) {

            View header_top = result.findViewById(R.id.header_top);
            if (header_top != null)
            {
                if(globalSettings.themeSelection != 1)
                    header_top.setBackgroundResource(R.color.red_900);
                else
                    header_top.setBackgroundResource(R.color.red_50);
            }

        } else {

            View header_top = result.findViewById(R.id.header_top);
            if (header_top != null)
            {
                if(globalSettings.themeSelection != 1)
                    header_top.setBackgroundResource(R.color.green_900);
                else
                    header_top.setBackgroundResource(R.color.green_50);
            }


        }

        // The adapter is opened here because onViewCreated and the posted list fill query it
        // before onResume runs.
        db = MoneyDbAdapter.getInstance(getActivity());

        if (!db.isOpen())
            db.open();

        return result;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was built without arguments; see newInstance.
        transactionTypeFlag = getArguments().getInt("type");

        if(globalSettings == null)
        {
            if(getActivity() instanceof TabsActivity)
                globalSettings = ((TabsActivity) getActivity()).getGlobalSettings();
            else
                globalSettings = new GlobalSettings(getActivity());
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code used for both the settings screen and ManageCategories; after
        // either returns OK the add-transaction spinner is refreshed.
        if(requestCode == 12345 && resultCode == Activity.RESULT_OK)
        {
            StaticMethods.setAddTransactionSpinner(getActivity().getSupportFragmentManager());
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /*
         * Now that the view has been created set up callbacks.
         */
        Log.d("DW", "activity created: " + transactionTypeFlag + " " + Boolean.toString(savedInstanceState == null));
        isDualPane = getResources().getBoolean(R.bool.dual_pane);



        if (db == null)
            db = MoneyDbAdapter.getInstance(getActivity());

        if (!db.isOpen()) {
            db.open();
        }

        setupActionBar();

        setHasOptionsMenu(true);

        // Fields are restored before the child fragment is set up below, which relies on
        // currentItemSelected and filterFlag.
        checkSavedState(savedInstanceState);



        // Registers this instance with TabsActivity under pager index 1 (expense) or 2 (income).
        if (getActivity() instanceof TabsActivity)
            ((TabsActivity) getActivity()).updateWeakReference(this, transactionTypeFlag == 0 ? 1 : 2);

        /*
         *
         * If user rotates device with child fragment opened, the child fragment is automatically
         * restored with out seeing why.  Need to remove it in this case.
         *
         */
        categoryViewerFragment = (CategoryViewerFragment) getChildFragmentManager().findFragmentById(R.id.category_viewer_fragment_expenses);

        categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), false);

        // In dual pane the child list always shows, so its adapter is set up here with the child
        // row layout and the type.
        if(isDualPane)
            categoryViewerFragment.initializeAdapter(R.layout.transaction_child_material, transactionTypeFlag);


        // Old-school theme draws a divider line in the type color (red 900 or green 900) in the
        // child list.
        if(globalSettings.isOldSchool())
            categoryViewerFragment.addColoredDividerLine(transactionTypeFlag == 0 ? getResources().getColor(R.color.red_900)
                                                                                  : getResources().getColor(R.color.green_900) );

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DW", "activity created on create view: " + transactionTypeFlag);


        // Order matters: setButtonListeners attaches fabAdd to recyclerView, which setListView
        // must have assigned first.
        setArrowListeners(view);

        setFragmentViews(view);

        setListView(view);

        setButtonListeners(view);

    }




    private void setButtonListeners(View view) {
        // fabInfo starts hidden; only showPieChartFragment and showTransactionFragment with the
        // chart up show it.
        fabAdd = (FloatingActionButton) view.findViewById(R.id.fab_add_button);

        fabInfo = (FloatingActionButton) view.findViewById(R.id.fab_info_button);

        // Ties the add button to the list's scrolling.
        if(fabAdd != null)
            fabAdd.attachToRecyclerView(recyclerView);

        fabInfo.hide();

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 0 with no transaction opens an empty form, unlike flag 1 (edit the row's
                // transaction) and 3 (a copy with blank dates) used in onPopupMenuSelected.
                showAddTransactionFragment(0, null);
            }
        });
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePieChartLegend();
            }
        });

    }

    /**
     * With a null bundle nothing changes. The keys must match those written in
     * onSaveInstanceState; the adapter is reattached only when both the list and an adapter
     * survived.
     */
    public void checkSavedState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            datePosition = savedInstanceState.getInt("date_pos");
            dateRange = savedInstanceState.getParcelable("date");
            filterFlag = savedInstanceState.getInt("f_flag");
            currentItemSelected = savedInstanceState.getParcelable("item");
            addFragmentTransaction = savedInstanceState.getParcelable("add_tran_tran");
            addTransactionFlag = savedInstanceState.getInt("add_tran_flag");


            if(recyclerView != null && parentRecyclerAdapter != null)
            {
                parentRecyclerAdapter.setRecyclerView(recyclerView);
                recyclerView.setAdapter(parentRecyclerAdapter);
            }

        }
    }
    /**
     * Called from onResume; dialogs the fragment manager restored are looked up by this type's
     * tags and given this fragment's listeners again, so their results reach the new instance.
     */
    public void checkDialogStates()
    {
        FragmentManager fm = getFragmentManager();

        boolean isExpense = transactionTypeFlag == 0;

        if(fm != null)
        {

            ListDialogFragment filterDialog = (ListDialogFragment) fm.findFragmentByTag(isExpense ? EXPENSE_FILTER_DIALOG : INCOME_FILTER_DIALOG);
            if(filterDialog != null)
                filterDialog.setListDialogResult(filterDialogResult);

            DeleteTransactionDialog deleteTransactionDialog = (DeleteTransactionDialog) fm.findFragmentByTag(isExpense ? EXPENSE_OK_CANCEL_DIALOG : INCOME_OK_CANCEL_DIALOG);
            if(deleteTransactionDialog != null)
                deleteTransactionDialog.setDeleteInterface(deleteTransactionInterface);

            DateRangeDialogFragment dateDialog = (DateRangeDialogFragment) fm.findFragmentByTag(isExpense ? EXPENSE_DATE_DIALOG : INCOME_DATE_DIALOG);
            if(dateDialog != null)
                dateDialog.setDateRangeResult(dateRangeResult);

        }
    }


    public void setListView(View v) {

        recyclerView = (RecyclerView) v.findViewById(R.id.header_list);

        // Touching the parent list while the transaction list is open clears the stack and returns
        // to the summary; returning false still lets the list scroll and rows receive clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(categoryViewerFragment != null && categoryViewerFragment.isVisible() )
                {
                    fragmentStack.clear();
                    onEmptyStack();
                }
                return false;
            }
        });

        emptyListView = v.findViewById(R.id.empty_list);
        // Hidden until checkToShowEmptyFragment decides from a row count.
        StaticMethods.hideEmptyView(emptyListView);

        setRecyclerViewAttributes();

        headerHolder = new HeaderHolder(v, R.id.list_header_total, R.id.list_header_name);

    }

    public void setFragmentViews(View v) {
        dateDisplay = (TextView) v.findViewById(R.id.header_title);
    }


    /**
     * Enables the home button so the up arrow can trigger android.R.id.home in
     * onOptionsItemSelected.
     */
    public void setupActionBar() {

        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Hosted in HiddenTabHolder the up arrow is always shown and canGoBack is ignored; elsewhere
     * the change applies only while this fragment is visible, so a hidden tab does not alter the
     * shared action bar.
     */
    public void showUpEnabled(boolean canGoBack)
    {
        if(getActivity() instanceof HiddenTabHolder)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else
        {
            if(isVisible())
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
        }
    }

    public void setRecyclerViewAttributes()
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The first call builds the adapter and restores a selection; later calls replace its items.
     * With animate false the item animator is removed so the swap is instant. In dual pane the
     * selected row is clicked again after layout, so the right pane always matches the list.
     */
    private void setParentList(final boolean animate)
    {
        if(recyclerView == null)
            return;

        updateDateDisplay();

        if(animate && recyclerView.getItemAnimator() == null)
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        else if(!animate)
            recyclerView.setItemAnimator(null);

        // Everything in this branch, including the old-school divider, runs only once per adapter,
        // so decorations are not stacked on later reloads.
        if(parentRecyclerAdapter == null)
        {
            parentRecyclerAdapter = new ParentRecyclerAdapter(recyclerView, getParentItems(), globalSettings.isOldSchool());
            recyclerView.setAdapter(parentRecyclerAdapter);

            if(globalSettings.isOldSchool())
                recyclerView.addItemDecoration(new TransparentItemDivider(getActivity(), LinearLayoutManager.VERTICAL, getResources().getColor(R.color.background_color_old_school)));

            if(isDualPane)
            {
                // Posted because view holders exist only after layout; performClick runs the same
                // path as a user tap (ViewHolder.onClick), which opens that row's transactions.
                if(currentItemSelected == null)
                {
                    // Select the first item so the dual pane shows its transactions
                    if(parentRecyclerAdapter.getItemCount() > 0)
                    {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0);
                                if(holder != null)
                                    holder.mainLayout.performClick();
                            }
                        });
                    }
                }
                else
                {
                    // Reselect the previously selected item, or fall back to the first one
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Looks for the saved row by id; in date grouping ids are 1-based row
                            // positions, so this matches the row at the same place in the list.
                            for(int i = 0; i < parentRecyclerAdapter.getItemCount(); i++)
                            {
                                if(parentRecyclerAdapter.getItem(i).id == currentItemSelected.id)
                                {
                                    if(recyclerView.findViewHolderForPosition(i) != null)
                                        ((ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(i)).mainLayout.performClick();
                                    return;
                                }
                            }

                            if(parentRecyclerAdapter.getItemCount() > 0 && recyclerView.findViewHolderForPosition(0) != null)
                                ((ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0)).mainLayout.performClick();
                        }
                    });
                }
            }
            else
            {
                // Single pane only restores the highlight; the transaction list is not reopened
                // here.
                if(currentItemSelected != null)
                    parentRecyclerAdapter.setSelectedId(currentItemSelected.id);
            }
        }
        else
        {
            // While the transaction list covers the parents, their change is applied without
            // animation.
            if(categoryViewerFragment != null && categoryViewerFragment.isVisible())
                recyclerView.setItemAnimator(null);

            parentRecyclerAdapter.updateItems(getParentItems());

            if(isDualPane)
            {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no saved selection the first row becomes the selection; with an
                        // empty list nothing is clicked.
                        if(currentItemSelected == null)
                        {
                            if(parentRecyclerAdapter.getItemCount() <= 0)
                                return;

                            currentItemSelected = parentRecyclerAdapter.getItem(0);
                        }

                        for(int i = 0; i < parentRecyclerAdapter.getItemCount(); i++)
                        {
                            if(parentRecyclerAdapter.getItem(i).id == currentItemSelected.id)
                            {
                                if(recyclerView.findViewHolderForPosition(i) != null)
                                    ((ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(i)).mainLayout.performClick();
                                return;
                            }
                        }

                        if(parentRecyclerAdapter.getItemCount() > 0)
                        {
                            if(recyclerView.findViewHolderForPosition(0) != null)
                                ((ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0)).mainLayout.performClick();
                        }
                        else
                        {
                            // No rows left in the range: the right pane is given an empty list so
                            // transactions from the old range are not left on screen.
                            ArrayList<Transaction> emptyList = new ArrayList<>();
                            categoryViewerFragment.showTransactionFragment(getChildFragmentManager(), R.layout.transaction_child_material, emptyList, transactionTypeFlag, animate);
                        }
                    }
                });
            }
        }

        // The overall total and empty view belong to the parent list, so they are updated only
        // when it is the main view: the child is hidden or the layout is dual pane.
        if(!categoryViewerFragment.isVisible() || isDualPane)
        {
            if(animate)
                headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));
            else
                headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()), 0);

            checkToShowEmptyFragment("Setlist for parent", parentRecyclerAdapter.getItemCount());
        }
    }

    /**
     * Inner adapter so binding can read filterFlag and transactionTypeFlag of the enclosing
     * fragment; the highlight uses selectedId and shortText from HighlightedRecyclerAdapter.
     */
    public class ParentRecyclerAdapter extends HighlightedRecyclerAdapter<TransactionParentItem, ParentRecyclerAdapter.ViewHolder>
    {

        private boolean isOldSchool;
        private int colorForCircleByDate;

        /**
         * Constructor for highlighted adapter
         *
         * @param recyclerView The recycler view to attach to
         * @param dataSet      The arraylist of data sets to work with
         */
        public ParentRecyclerAdapter(RecyclerView recyclerView, ArrayList<TransactionParentItem> dataSet, boolean isOldSchool) {
            super(recyclerView, dataSet);
            this.isOldSchool = isOldSchool;
            // In date grouping every row uses one circle color: red 500 for expenses, green 500
            // for income.
            colorForCircleByDate = getResources().getColor(transactionTypeFlag == 0 ? R.color.red_500 : R.color.green_500);
        }

        public void setSelectedId(long id)
        {
            selectedId = id;
        }

        /**
         * Stores the row, switches the adapter to short titles, then opens its transactions;
         * callers run setChildHeader afterwards so the header reads the new selection.
         */
        public void parentClicked(TransactionParentItem selectedItem) {

            currentItemSelected = selectedItem;

            parentRecyclerAdapter.showShortText(getActivity(), true);

            showTransactionFragment(false);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // Old-school theme uses its own row layout.
            if(isOldSchool)
            {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_material_oldschool, parent, false);
            }
            else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_material, parent, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // A recycled holder must have its selected state set both ways, or a highlight would
            // carry over to another row.
            if(selectedId == mDataSet.get(position).id)
                viewHolder.mainLayout.setSelected(true);
            else
                viewHolder.mainLayout.setSelected(false);

            viewHolder.amount.setText(mDataSet.get(position).amount);
            // Type grouping shows the category name and its stored color; date grouping shows the
            // fixed color and the stored date parsed with inDate and reformatted with outDate. A
            // parse failure is only logged.
            if(filterFlag == 1)
            {
                if(shortText)
                {
                    String title = mDataSet.get(position).name;
                    // Short titles keep four characters, e.g. "Groceries" (9 characters) becomes
                    // "Groc..."; names of four or fewer stay whole.
                    if(title.length() > 4)
                        title = title.substring(0, 4)+"...";

                    viewHolder.title.setText(title);
                }
                else
                    viewHolder.title.setText(mDataSet.get(position).name);

                viewHolder.color.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(mDataSet.get(position).color));
            }
            else
            {
                viewHolder.color.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(colorForCircleByDate));
                try {
                    viewHolder.title.setText(StaticMethods.outDate.format(StaticMethods.inDate.parse(mDataSet.get(position).name)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The row count view is absent from some layouts, hence the null check.
            if(viewHolder.total_transactions != null)
                viewHolder.total_transactions.setText(mDataSet.get(position).transactionCount+" "+getString(R.string.transactions));
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        /**
         * Changes only the in-memory row; the caller writes the color to the database separately.
         */
        public void updateColorForItemAtPosition(int position, int newColor)
        {
            mDataSet.get(position).color = newColor;
        }

        /**
         * View Holder for Card View
         * Holds the Title and Amount Views
         *
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public View mainLayout;
            public TextView title;
            public TextView amount;
            public TextView total_transactions;
            public View color;
            private ImageView more;

            private PopupMenu pop;
            private ParentMenuListener myListener;


            public ViewHolder(View v) {
                super(v);
                mainLayout = v.findViewById(R.id.trans_item_relative_layout);
                title = (TextView) v.findViewById(R.id.header_name);
                amount = (TextView) v.findViewById(R.id.header_total);
                total_transactions = (TextView) v.findViewById(R.id.header_transaction_count);

                // The small view that carries the oval color drawable; startColorPickerActivity
                // animates it.
                color = (View) v.findViewById(R.id.header_line_holder);
                color.setDrawingCacheEnabled(true);
                color.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


                more = (ImageView) v.findViewById(R.id.more_menu);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showMenu(v.getContext());
                    }
                });

                // Old-school rows get red or green group backgrounds; in the other theme only
                // income rows get selector_green and expense rows keep the layout's background.
                if(isOldSchool)
                {
                    if(transactionTypeFlag == 1)
                        v.setBackgroundResource(R.drawable.group_green_bg);
                    else
                        v.setBackgroundResource(R.drawable.group_red_bg);
                }
                else
                {
                    if (transactionTypeFlag == 1)
                        v.setBackgroundResource(R.drawable.selector_green);

                }
                mainLayout.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {

                // Highlight first, then parentClicked sets currentItemSelected and shows
                // transactions, and only then setChildHeader, which reads that selection.
                viewHolderItemClicked(v, mDataSet.get(getPosition()).id);
                parentClicked(mDataSet.get(getPosition()));
                setChildHeader();

            }

            /**
             * The menu is rebuilt on each opening: Menu.FIRST changes the color, Menu.FIRST+1
             * shows the transactions.
             */
            public void createDropDown(final Context cont)
            {
                pop = new PopupMenu(cont, more);
                pop.getMenu().add(0, Menu.FIRST, 0, cont.getResources().getString(R.string.change_color));
                pop.getMenu().add(0, Menu.FIRST+1, 0, cont.getResources().getString(R.string.show_trans));
            }

            public void showMenu(Context cont)
            {
                createDropDown(cont);

                // Color change is offered only in type grouping, where a row stands for a category
                // with its own color.
                if(filterFlag == 1)
                    pop.getMenu().findItem(Menu.FIRST).setVisible(true);
                else
                    pop.getMenu().findItem(Menu.FIRST).setVisible(false);

                if(myListener == null)
                    myListener = new ParentMenuListener();

                pop.setOnMenuItemClickListener(myListener);

                pop.show();
            }

            private class ParentMenuListener implements PopupMenu.OnMenuItemClickListener
            {

                public ParentMenuListener()
                {

                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The position is read when the item is clicked, so it refers to the row as
                    // currently bound.
                    TransactionParentItem parentItem =  mDataSet.get(getPosition());


                    switch(item.getItemId())
                    {
                        case Menu.FIRST:
                            // Passes whether this row is the highlighted one and its circle view,
                            // which the color change animates.
                            startColorPickerActivity(parentItem.id == selectedId, parentItem, getPosition(), ((ExpenseListFragment.ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(getPosition())).color);
                            break;
                        case Menu.FIRST+1:
                            parentClicked(mDataSet.get(getPosition()));
                            setChildHeader();
                            break;
                        default:
                            break;
                    }

                    // Returning false reports the click as not consumed.
                    return false;
                }
            }
        }
    }


    /**
     * Does nothing while the pie chart is up. When the count is zero the empty view shows, and in
     * single pane an open transaction list is closed so the user is back on the summary. The from
     * text only labels the log.
     */
    public void checkToShowEmptyFragment(String from, int count)
    {

        if(isPieChartVisible())
            return;

        Log.d("DW", from + " Checking Empty Fragment for text view drop down....count "+count);
        if(StaticMethods.checkToShowEmptyView(emptyListView, count))
        {
            Log.d("DW", "Empty");

            if(fragmentStack.contains(0) && !isDualPane)
            {
                fragmentStack.clear();
                onEmptyStack();
            }
        }
    }

    /**
     * Asks the income or expense total query for the range and search terms and reads the t_amount
     * column of the first row; an empty cursor gives 0.0. The cursor is closed before returning.
     */
    public double getParentValue() {

        double total;

        Cursor currentCursor;
        if (transactionTypeFlag == 1) {
            currentCursor = db.computeTotalIncomeForDateRange(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), searchQuery, dateQuery);
        } else {
            currentCursor = db.computeTotalExpensesForDateRange(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), searchQuery, dateQuery);
        }

        currentCursor.moveToFirst();

        if (currentCursor.getCount() > 0)
            total = currentCursor.getDouble(currentCursor.getColumnIndexOrThrow("t_amount"));
        else
            total = 0.0;

        currentCursor.close();
        return total;
    }

    /**
     * Dual pane shows the overall total with the existing title. Single pane needs a selected row:
     * its total is queried by date name in date grouping or by id in type grouping, and the title
     * is the reformatted date or the category name.
     */
    private void setChildHeader()
    {
        String title, summary;

        if(isDualPane)
        {
            summary = StaticMethods.currencyFormat.format(getParentValue());
            headerHolder.updateHeaderText(headerHolder.summary, summary);
            return;
        }

        if(currentItemSelected == null)
            return;

        if(filterFlag == 0)
        {
            summary = StaticMethods.currencyFormat.format(db.getAmountForTranDateChildHeader(transactionTypeFlag, currentItemSelected.name, dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), searchQuery, dateQuery));
        }
        else
        {
            summary = StaticMethods.currencyFormat.format(db.getAmountForTranTypeChildHeader(transactionTypeFlag, currentItemSelected.id, dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), searchQuery, dateQuery));
        }

        if(filterFlag == 0)
        {
            try {
                // If the stored date does not parse, the raw name is used as the title.
                title = StaticMethods.outDate.format(StaticMethods.inDate.parse(currentItemSelected.name));
            } catch (ParseException e) {
                title = currentItemSelected.name;
                e.printStackTrace();
            }
        }
        else
            title = currentItemSelected.name;

        headerHolder.updateHeaderText(title, summary);
    }


    /**
     * Column read as the row name in getParentItems: "date" for grouping 0, "t_type" for 1, null
     * for any other value.
     */
    public String getItemTitle() {

        switch (filterFlag) {
            case 0:
                return "date";
            case 1:
                return "t_type";
            default:
                return null;
        }
    }





    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateQuery()
    {
        // Date search text uses '-' instead of '/'
        dateQuery = searchQuery.replace('/', '-');

    }

    /**
     * Returned listener is attached in setSearchView; returning false from both methods leaves
     * SearchView's default handling in place.
     */
    public SearchView.OnQueryTextListener getOnQueryTextListener()
    {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, since the list already follows each
                // keystroke.
                StaticMethods.hideSoftKeyBoard(getActivity());
                return false;
            }

            // decrease is true when text was deleted. Unchanged text is ignored; clearing the field
            // drops the search. While typing further with an already empty list, the parent
            // refresh is skipped.
            @Override
            public boolean onQueryTextChange(String newText) {
                boolean decrease = false;

                if(searchQuery.length() > newText.length())
                    decrease = true;

                Log.d("DW", "Query text "+newText + " "+decrease+" "+newText.length());

                if(!searchQuery.equals(newText))
                {

                    searchQuery = newText;
                    setDateQuery();
                    // The adapter is null until the first list fill, so changes typed before that
                    // only store the query.
                    if(parentRecyclerAdapter != null)
                    {
                        if(decrease || parentRecyclerAdapter.getItemCount() > 0)
                            setParentList(true);
                    }

                    // An open transaction list is reloaded with the same search terms so it stays
                    // consistent with the parents.
                    if(categoryViewerFragment != null && categoryViewerFragment.isVisible())
                        categoryViewerFragment.updateTransactionInformation(R.layout.transaction_child_material, getCategorySpecificTransactions(), true, transactionTypeFlag);
                }
                return false;
            }


        };
    }

    /**
     * The SearchView uses the action bar's themed context; the menu item id 24 is what
     * onPrepareOptionsMenu toggles.
     */
    public void setSearchView(Menu menu)
    {
        final SearchView searchView = new SearchView(((AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext());

        searchView.setQueryHint("Search Transactions\ufffd");

        searchView.setIconified(true);

        searchView.setOnQueryTextListener(getOnQueryTextListener());

        searchView.setIconified(true);

        menu.add(0, 24, 0, R.string.search).setIcon(R.drawable.ic_menu_search_holo_dark);
        final MenuItem searchItem = menu.findItem(24);

        // Losing focus collapses the search item and clears its text. The cleared text reaches
        // onQueryTextChange as "", which drops the search.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(searchItem);
                    searchView.setQuery("", false);
                }
            }
        });

        // Set last, after the focus listener, so the view attached to the item is fully
        // configured.
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }


    /**
     * Every id used here must exist from onCreateOptionsMenu. With an empty stack the summary
     * items are visible and text size (26) and manage categories (27) hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(fragmentStack.isEmpty())
        {
            menu.findItem(26).setVisible(false);
            menu.findItem(2).setVisible(true);
            menu.findItem(0).setVisible(true);
            menu.findItem(24).setVisible(true);


            menu.findItem(27).setVisible(false);
            menu.findItem(1).setVisible(true);
            menu.findItem(15).setVisible(true);

        }
        else
        {
            // Only the top of the stack matters. 2 (pie chart) shows text size and hides chart,
            // filter, search and manage categories; 1 (add form) hides everything but manage
            // categories. 0 has no case, so visibility is left unchanged.
            int lastFragment = fragmentStack.get(fragmentStack.size() - 1);

            switch(lastFragment)
            {
                case 2:


                    menu.findItem(26).setVisible(true);
                    menu.findItem(2).setVisible(false);
                    menu.findItem(0).setVisible(false);
                    menu.findItem(24).setVisible(false);

                    menu.findItem(27).setVisible(false);
                    break;
                case 1:
                    menu.findItem(1).setVisible(false);
                    menu.findItem(26).setVisible(false);
                    menu.findItem(2).setVisible(false);
                    menu.findItem(0).setVisible(false);
                    menu.findItem(24).setVisible(false);
                    menu.findItem(15).setVisible(false);

                    menu.findItem(27).setVisible(true);


                    break;
            }
        }
    }

    /**
     * Dual pane shows up only when the stack's bottom entry is not the transaction list; single
     * pane shows it whenever the stack is not empty.
     */
    public void optionsMenuShowUpEnabledHelper()
    {
        if(isDualPane)
        {
            if(fragmentStack.isEmpty())
                showUpEnabled(false);
            else
                showUpEnabled(!(fragmentStack.get(0) == 0));
        }
        else
            showUpEnabled(!fragmentStack.isEmpty());
    }

    /**
     * Item ids chosen here are the values switched on later: 24 search, 15 time intervals, 2
     * chart, 27 manage categories, 26 text size, 0 filter, 1 back to this date, 4 settings, 3
     * help.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("DW", "Overview on create options menu.");

        optionsMenuShowUpEnabledHelper();

        setSearchView(menu);

        MenuItemCompat.setShowAsAction(menu.add(0, 15, 0, R.string.change_time_intervals).setIcon(R.drawable.ic_today_white_24dp), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.chart).setIcon(R.drawable.ic_insert_chart_white_24dp), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 27, 0, R.string.manage_cat).setIcon(R.drawable.ic_reorder_white_24dp);
        MenuItemCompat.setShowAsAction(menu.findItem(27), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 26, 0, R.string.text_size_change);

        menu.add(0, 0, 0, R.string.filter_list).setIcon(R.drawable.ic_filter_list_white_24dp);
        menu.add(0, 1, 0, R.string.back_to_this_date);

        menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.ic_settings_white_24dp);
        MenuItemCompat.setShowAsAction(menu.findItem(4), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 3, 0, R.string.help).setIcon(R.drawable.ic_help_white_24dp);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // An open add form is popped first; a home press is then consumed, while any other item
        // falls through and is handled too.
        if(StaticMethods.isAddFragmentShowing(getChildFragmentManager(), "ADD_TRAN_FRAG"))
        {
            removeTopFragmentFromStack();

            if(item.getItemId() == android.R.id.home)
                return true;
        }

        // While the calculator is showing, the switch below is skipped and the item goes straight
        // to the superclass.
        if(StaticMethods.isCalculatorShowing(getActivity().getSupportFragmentManager()))
        {
            if(item.getItemId() == android.R.id.home)
                StaticMethods.setAddTransactionAmount(getActivity().getSupportFragmentManager(), -1.0);

            return super.onOptionsItemSelected(item);
        }

        switch(item.getItemId())
        {
            // Menu actions: 15 date interval dialog, 2 pie chart, 3 help, 4 settings, home pops
            // the stack, 0 grouping dialog.
            case 15:
                createDateRangeDialog();
                return true;
            case 2:
                showPieChartFragment(true);
                return true;
            case 3:
                showHelp();
                return true;
            case 4:
                startActivityForResult(new Intent(getActivity(), SettingsFragmentHolder.class), 12345);
                return true;
            case android.R.id.home:
                removeTopFragmentFromStack();

                return true;


            case 0:
                createFilterDialog();
                return true;

            // Back to the current period. distance is 1 when now lies after the shown range's end
            // (the chart steps forward) and 0 otherwise (the chart steps back); e.g. viewing last
            // month gives 1.
            case 1:

                Calendar cal = Calendar.getInstance();

                int distance = 0;

                //if currentDate is after, it is 1
                //if it is before, it is 0;
                if(cal.after(dateRange.getEndCalendarDate()))
                    distance = 1;

                // The range is reset before the overlays are removed and the chart and list are
                // refreshed, so all of them read the current period.
                dateRange.setInitialDateRange("ELF options selected.");
                categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
                removeShadowFragment(R.id.container_shadow);
                checkPieChartFragmentForChangeChart(distance);
                setParentList(true);

                return true;

            // Text size applies only to a visible pie chart.
            case 26:

                PieChartFragment pieChartFragment = (PieChartFragment) getChildFragmentManager().findFragmentByTag("pie_chart_tag");

                if(pieChartFragment != null && pieChartFragment.isVisible())
                    pieChartFragment.showTextDialog();

                return true;
            // Opens category management for this type under the same request code as settings.
            case 27:
                Intent intent = new Intent(getActivity(), ManageCategories.class);
                intent.putExtra("t_type", transactionTypeFlag);
                startActivityForResult(intent, 12345);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Uses the same Bundle keys as onSaveInstanceState to read the form's state, removes the form,
     * then keeps its transaction and flag; the flag falls back to -1 when the form had stored
     * none.
     */
    public void removeAddTransactionFragmentAndGetCurrentData() {
        Bundle savedState = new Bundle();
        StaticMethods.setAddFragmentVariablesForSaveState(getActivity().getSupportFragmentManager(), savedState);
        StaticMethods.removeAddFragment(getActivity().getSupportFragmentManager(), "ADD_TRAN_FRAG");
        addFragmentTransaction = savedState.getParcelable("add_tran_tran");
        addTransactionFlag = savedState.getInt("add_tran_flag", -1);
    }

    public void updateDateDisplay() {
        // Posted to the view's queue, so the text and arrows change after the current layout pass.
        dateDisplay.post(new Runnable() {
            @Override
            public void run() {

                updateArrows();
                dateDisplay.setText(dateRange.displayShorterDateRange());
                dateDisplay.setSelected(true);
            }
        });

    }

    /**
     * Both date arrows are made visible; with no view yet this does nothing.
     */
    public void updateArrows()
    {
        if(getView() == null)
            return;

        RelativeLayout leftArrow = (RelativeLayout) getView().findViewById(R.id.expense_minus);
        RelativeLayout rightArrow = (RelativeLayout) getView().findViewById(R.id.expense_plus);

        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a color dialog for a category row. Only a new color acts: a toast, a 400 ms oval
     * transition from old to new color on the row's circle, an in-memory update, a database write,
     * and a reset of TabsActivity's recurring and budget lists.
     */
    public void startColorPickerActivity(final boolean isSelected, final TransactionParentItem item, final int position, final View circleView)
    {

        ColorPickerDialogFragment colorPickerDialogFragment = ColorPickerDialogFragment.newInstance(item.color);
        colorPickerDialogFragment.setColorPickerSetter(new ColorPickerDialogFragment.ColorPickerSetter() {
            @Override
            public void onColorSelected(int newColor) {
                if(item.color != newColor)
                {

                    CharSequence text = "Category: "+item.name+" updated.";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(getActivity(), text, duration);
                    toast.show();

                    /* ANIMATION SET UP */
                    TransitionDrawable ovalTransitionDrawable = StaticMethods.getOvalTransitionDrawable(item.color, newColor);

                    circleView.setBackgroundDrawable(ovalTransitionDrawable);

                    ovalTransitionDrawable.setDither(true);
                    ovalTransitionDrawable.startTransition(400);

                    parentRecyclerAdapter.updateColorForItemAtPosition(position, newColor);

                    db.editTypeColor(item.id, newColor, transactionTypeFlag);

                    // In dual pane the open transaction list is reloaded when the recolored row is
                    // the selected one.
                    if(isDualPane && isSelected)
                        showTransactionFragment(false);


                    try{
                        ((TabsActivity) getActivity()).resetRecurringAndBudgetLists(transactionTypeFlag == 0, true);
                    }catch(ClassCastException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        colorPickerDialogFragment.show(getChildFragmentManager(), "color_picker");
    }

    /**
     * Inserts a copy of the transaction dated now as a new expense or income with a fresh id, then
     * reloads parents. The copy is added to an open transaction list only when today falls inside
     * the shown range, and auto-export is checked last.
     */
    public void repeatTransaction(Transaction tran)
    {
        Calendar c = Calendar.getInstance();
        String date = StaticMethods.inDate.format(c.getTime());
        Transaction copy = new Transaction(tran);
        copy.dateForDatabase = date;
        copy.dateToDisplay = StaticMethods.outDate.format(c.getTime());

        if (transactionTypeFlag == 0) {
            copy.transactionId = db.createExpense(tran.amount, tran.categoryId, date, tran.comment);
        } else {
            copy.transactionId = db.createIncome(tran.amount, tran.categoryId, date, tran.comment);
        }

        setParentList(true);


        // A string comparison of database date strings, so it acts as a date-range check only
        // where those strings sort in date order.
        if(date.compareTo(dateRange.getStartDateforDBString()) >= 0 && date.compareTo(dateRange.getEndDateforDBString()) <= 0)
        {
            Log.d("DW", "With in date range.");

            if (categoryViewerFragment != null && categoryViewerFragment.isVisible()) {

                categoryViewerFragment.addItem(copy);
            }

        }
        else
            Log.d("DW", "Out of date range.");

        SettingsFragment.checkAutoExport(getActivity(), getActivity());
    }

    /**
     * The message names the category and amount; the row position goes into the dialog so
     * deleteTransactionInterface can remove the same row.
     */
    private void createDeleteDialog(int position, Transaction tran) {
        DeleteTransactionDialog deleteTransactionDialog = DeleteTransactionDialog.newInstance("Delete Transaction", "Transaction: " + db.getTypeName(tran.categoryId, transactionTypeFlag) + "\nAmount: " + tran.amountString + "\n\nDelete this Transaction?", tran, position);
        deleteTransactionDialog.setDeleteInterface(deleteTransactionInterface);
        deleteTransactionDialog.show(getFragmentManager(), transactionTypeFlag == 0 ? EXPENSE_OK_CANCEL_DIALOG : INCOME_OK_CANCEL_DIALOG);
    }

    /**
     * The dialog preselects the current interval by mapping datePosition back to a list position.
     */
    public void createDateRangeDialog()
    {
        DateRangeDialogFragment dateRangeDialogFragment = DateRangeDialogFragment.newInstance(getString(R.string.change_time_intervals), false, DateRange.getIntervalPosition(datePosition), true);
        dateRangeDialogFragment.setDateRangeResult(dateRangeResult);
        dateRangeDialogFragment.setCancelable(true);


        dateRangeDialogFragment.show(getFragmentManager(), transactionTypeFlag == 0 ? EXPENSE_DATE_DIALOG : INCOME_DATE_DIALOG);
    }

    public void createFilterDialog()
    {
        // Option order must match filterFlag: index 0 groups by date, 1 by type.
        ListDialogFragment filterDialogFragment = ListDialogFragment.newInstance("Filter List:", new String[]{"By Date", "By Transaction Type"}, -1L, null, true);
        filterDialogFragment.setListDialogResult(filterDialogResult);
        filterDialogFragment.setCancelable(true);
        filterDialogFragment.show(getFragmentManager(), transactionTypeFlag == 0 ? EXPENSE_FILTER_DIALOG : INCOME_FILTER_DIALOG);
    }


    /**
     * Picks help by what is on screen: the add form first, then a visible pie chart, else the list
     * help.
     */
    public void showHelp()
    {
        if(StaticMethods.isAddFragmentShowing(getActivity().getSupportFragmentManager(), "ADD_TRAN_FRAG"))
            showHelp(getActivity(), getString(R.string.help_addtransaction));
        else if(showPieChartHelp())
            return;
        else
            showHelp(getActivity(), getString(R.string.expense_list_help));
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DW", "Expense List Resume. "+transactionTypeFlag);
        // The database may have been closed while paused, so it is reopened before resume queries
        // it.
        if (!db.isOpen())
            db.open();

        if(globalSettings != null)
            globalSettings.updateGlobalSettings(getActivity());
        else if(globalSettings == null)
        {
            if(getActivity() instanceof TabsActivity)
                globalSettings = ((TabsActivity) getActivity()).getGlobalSettings();
            else
                globalSettings = new GlobalSettings(getActivity());
        }

        // resume must run before checkDialogStates so the date range exists if a restored dialog
        // reports a result.
        resume();

        checkDialogStates();

    }


    /**
     * Rebinds views that are still null using getView, covering a resume before they were bound.
     */
    public void checkFragmentViews()
    {
        if(dateDisplay == null) {
            setArrowListeners(getView());
            setFragmentViews(getView());
        }

        if (recyclerView == null)
            setListView(getView());
    }
    /**
     * Chooses the date range, then posts the list fill. Linked mode shares
     * StaticMethods.linkedDateRange, creating it on first use. Unlinked mode keeps its own range,
     * and if that range equals the shared one it is replaced by a separate DateRange with the same
     * bounds and interval, so this tab no longer holds the shared object.
     */
    public void resume()
    {
        Log.d("DW", "Expense list resume function. "+transactionTypeFlag);

        checkFragmentViews();

        if(globalSettings.isLinked)
        {
            if(StaticMethods.linkedDateRange == null)
                initializeLinkedDateRange();
            else
            {
                dateRange = StaticMethods.linkedDateRange;
                datePosition = dateRange.getIntervalType();
            }
            updateDateDisplay();

        }
        else
        {
            if(dateRange == null)
                initializeDateRange();
            else
            {
                if(dateRange.equals(StaticMethods.linkedDateRange))
                    dateRange = new DateRange(getActivity(), dateRange.getStartCalendarDate(), dateRange.getEndCalendarDate(), dateRange.getIntervalType(), globalSettings.defaultDayOfWeek);
            }
        }

        // Display settings may have changed while paused, so they are reapplied to whichever range
        // was chosen.
        dateRange.updateDisplaySettings(globalSettings);

        // After a day offset change, re-apply the MONTHLY interval so it moves to the new day
        if(globalSettings.dayOffsetChanged)
        {
            // Cleared first so the monthly range is recomputed only once per offset change.
            globalSettings.dayOffsetChanged = false;
            if(dateRange.getIntervalType() == DateRange.MONTHLY)
                dateRange.setIntervalType(dateRange.getIntervalType(), true, "expenses "+ transactionTypeFlag);
        }


        // TabsActivity supplies a delay per pager index (1 expense, 2 income); other hosts use 50
        // ms.
        if (getActivity() instanceof TabsActivity)
            listSetter.postDelayed(startListSetter, ((TabsActivity) getActivity()).getDelayTime(transactionTypeFlag == 0 ? 1 : 2));
        else
            listSetter.postDelayed(startListSetter, 50);


    }



    /**
     * Creates this tab's range with the default interval if it has none, then publishes it as the
     * shared linked range.
     */
    public void initializeLinkedDateRange()
    {
        if(dateRange == null)
        {
            initializeDateRange();

            datePosition = globalSettings.defaultTimeRange;
            dateRange.setIntervalType(datePosition, true, "expenses "+transactionTypeFlag);
        }

        StaticMethods.linkedDateRange = dateRange;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all pending listSetter callbacks so startListSetter and the delayed pie chart
        // setup do not run after destruction.
        if(listSetter != null)
            listSetter.removeCallbacksAndMessages(null);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {


        super.onSaveInstanceState(outState);
        // The first four keys are read back in checkSavedState; the add form's own keys are
        // written by setAddFragmentVariablesForSaveState.
        outState.putParcelable("date", dateRange);
        outState.putInt("f_flag", filterFlag);
        outState.putInt("date_pos", datePosition);
        outState.putParcelable("item", currentItemSelected);
        outState.putBoolean("tran_visible", categoryViewerFragment.isVisible());


        outState.putBoolean("add_visible", StaticMethods.isAddFragmentShowing(getActivity().getSupportFragmentManager(), "ADD_TRAN_FRAG"));

        outState.putBoolean("pie_visible", isPieChartVisible());
        StaticMethods.setAddFragmentVariablesForSaveState(getActivity().getSupportFragmentManager(), outState);



    }




    /**
     * Builds a fresh range with the configured first day of week, applies display settings, then
     * the default interval.
     */
    public void initializeDateRange() {

        dateRange = new DateRange(getActivity(), globalSettings.defaultDayOfWeek);

        datePosition = globalSettings.defaultTimeRange;

        dateRange.updateDisplaySettings(globalSettings);
        dateRange.setIntervalType(datePosition, true, "expenses "+transactionTypeFlag);
    }

    /**
     * Grouping 0 asks for distinct dates in the range, 1 for categories in the range, both
     * filtered by the search terms; the cursor is handed to startManagingCursor.
     */
    public Cursor getParentListCursor() {
        Cursor cursor = null;

        switch (filterFlag) {
            case 0:

                cursor = db.getDatesforDateRange(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), transactionTypeFlag, searchQuery, dateQuery);

                break;
            case 1:

                cursor = db.getTranTypesforDateRangeStickyList(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), transactionTypeFlag, searchQuery, dateQuery);

                break;
        }

        startManagingCursor(cursor);
        return cursor;
    }

    /**
     * One item per cursor row with date, color, formatted amount and COUNT. Type grouping takes
     * the name from the t_type column via getTypeName and the id from _id; date grouping uses the
     * date string as name and a 1-based counter as id, so three date rows get ids 1, 2 and 3. The
     * item is added before name and id are set, which is fine because the list holds the same
     * object.
     */
    public ArrayList<TransactionParentItem> getParentItems() {

        ArrayList<TransactionParentItem> mySet = new ArrayList<>();
        Cursor cursor = getParentListCursor();
        cursor.moveToFirst();

        int i = 1;
        while (!cursor.isAfterLast()) {
            TransactionParentItem item = new TransactionParentItem();
            item.date = cursor.getString(cursor.getColumnIndex("date"));
            item.color = cursor.getInt(cursor.getColumnIndex("color_id"));

            item.amount = StaticMethods.currencyFormat.format(cursor.getDouble(cursor.getColumnIndexOrThrow("t_amount")));
            item.transactionCount = cursor.getInt(cursor.getColumnIndexOrThrow("COUNT"));

            mySet.add(item);

            if (filterFlag == 1) {
                item.name = db.getTypeName(cursor.getInt(cursor.getColumnIndexOrThrow(getItemTitle())), transactionTypeFlag);
                item.id = cursor.getLong(cursor.getColumnIndex("_id"));

            } else {
                item.name = cursor.getString(cursor.getColumnIndexOrThrow(getItemTitle()));

                item.id= i;
                i++;

            }

            cursor.moveToNext();
        }

        return mySet;
    }

    /**
     * True when the inherited stack had something to pop.
     */
    public boolean onBackPressed()
    {

        return removeTopFragmentFromStack();

    }

    /**
     * Called after the add form saves: the form is popped, upload is flagged, then an open
     * transaction list and its header, or the overall total, are refreshed before the parents
     * reload. Any exception from the TabsActivity cast or call is only logged.
     */
    public void onSave(boolean isRecurring)
    {

        removeTopFragmentFromStack();
        StaticMethods.setUploadToDropBox(getActivity(), true);
        if (fragmentStack.contains(0))
        {
            if(categoryViewerFragment != null)
            {
                categoryViewerFragment.updateTransactionInformation(R.layout.transaction_child_material, getCategorySpecificTransactions(), true, transactionTypeFlag);
                setChildHeader();
            }
        }
        else
            headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));

        setParentList(true);

        try{
            ((TabsActivity) getActivity()).resetRecurringAndBudgetLists(transactionTypeFlag == 0, isRecurring);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Popup ids: 0 edit (form flag 1), 1 copy (form flag 3), 2 repeat today, 3 delete after
     * confirmation.
     */
    @Override
    public void onPopupMenuSelected(int menuId, int position, Transaction tran, View view) {

        switch(menuId)
        {
            case 0:
                showAddTransactionFragment(1, tran);
                break;
            case 1:
                Transaction copy = new Transaction(tran);
                // Dates are blanked on the copy so the form does not reuse the original's date.
                copy.dateForDatabase = "";
                copy.dateToDisplay = "";
                showAddTransactionFragment(3, copy);
                break;
            case 2:
                repeatTransaction(tran);
                break;
            case 3:
                createDeleteDialog(position, tran);
                break;
        }


    }

    /**
     * Restores full-length titles before closing the transaction list.
     */
    @Override
    public void removeTransactionFragment() {
        parentRecyclerAdapter.showShortText(getActivity(), false);
        categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
    }

    /**
     * Rebuilds the form from the state captured by removeAddTransactionFragmentAndGetCurrentData,
     * with no animation delay.
     */
    @Override
    public void showAddTransactionFromBackStack() {
        fabAdd.hide();
        fabInfo.hide();

        StaticMethods.showAddTransactionFragment(addTransactionFlag, transactionTypeFlag, addFragmentTransaction, getActivity().getSupportFragmentManager(), 0);
    }

    /**
     * Back to the plain summary: add button shown, shadow removed, total refreshed and the saved
     * form state dropped.
     */
    @Override
    public void onEmptyStack() {
        fabAdd.show();
        fabInfo.hide();
        removeShadowFragment(R.id.container_shadow);

        headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));


        addFragmentTransaction = null;
        addTransactionFlag = -1;

        // Dual pane keeps the selection so the right pane still matches a row.
        if (!isDualPane) {
            parentRecyclerAdapter.resetAllToNonSelected();
            currentItemSelected = null;
        }

        showUpEnabled(false);
        removeTransactionFragment();
        checkToShowEmptyFragment("empty", parentRecyclerAdapter.getItemCount());

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Needs a non-null currentItemSelected. Date grouping fetches that day's transactions by its
     * name without the range bounds; type grouping fetches the category's transactions within the
     * range. Each row becomes a Transaction built from the cursor.
     */
    public ArrayList<Transaction> getCategorySpecificTransactions() {
        Cursor c;

        if (filterFlag == 0)
            c = db.getTransactionsByDate(currentItemSelected.name, transactionTypeFlag, searchQuery, dateQuery);
        else
            c = db.getTransactionsByTypeDateRange((int)currentItemSelected.id, dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), transactionTypeFlag, searchQuery, dateQuery);

        startManagingCursor(c);
        c.moveToFirst();
        ArrayList<Transaction> trans = new ArrayList<Transaction>();

        boolean dateFilter = filterFlag == 0;
                Log.d("DW", "getting specifics: "+c.getCount()+" ");
        while (!c.isAfterLast()) {
            Transaction transaction = new Transaction(transactionTypeFlag, dateFilter, c);

            trans.add(transaction);
            c.moveToNext();
            Log.d("DW", "Adding: "+transaction.amountString);
        }

        Log.d("DW", "after adding this shit "+trans.size());
        return trans;
    }

    @Override
    public void showPieChartFragment(boolean addToStack) {

        // The chart is already on the stack, so only the buttons are fixed.
        if(fragmentStack.contains(2) && addToStack)
        {
            fabAdd.hide();
            fabInfo.show();
            return;
        }

        // The add form's state is saved before it is removed so it can be rebuilt from the stack
        // later.
        removeAddTransactionFragmentAndGetCurrentData();
        categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
        showShadowFragment(R.id.container_shadow);

        int time = 0;
        if(parentRecyclerAdapter == null)
            setParentList(true);

        // When another overlay was open, the chart waits the short animation time so its removal
        // finishes first.
        if (!fragmentStack.isEmpty())
            time = getResources().getInteger(android.R.integer.config_shortAnimTime);


        listSetter.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();

                // Month and year are taken from the range's start, so a range crossing months is
                // labeled by its first month.
                Calendar c = dateRange.getStartCalendarDate();

                args.putSerializable("date_start", dateRange.getStartCalendarDate());
                args.putSerializable("date_end", dateRange.getEndCalendarDate());
                args.putInt("i_flag", dateRange.getIntervalType());
                args.putInt("month", c.get(Calendar.MONTH));
                args.putInt("year", c.get(Calendar.YEAR));
                args.putInt("t_type", transactionTypeFlag);
                args.putInt("flag", 0);
                args.putInt("pager_id", transactionTypeFlag == 0 ? 1 : 2);

                PieChartFragment.showPieChartFragment(getChildFragmentManager(), R.id.listview_root, args);

                headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));

                fabAdd.hide(true);
                fabInfo.show(true);

                showUpEnabled(true);


                Handler handler = new Handler();
                // By the time this runs, 2 has been pushed below, so the rebuilt menu shows the
                // chart set of items.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }, 100);

           }
        }, time);

        // Pushed synchronously, before the delayed chart setup runs.
        if(addToStack)
            fragmentStack.add(2);
    }

    /**
     * Moves the range back one interval. With resetToSummaryList set, or in date grouping where a
     * row is a single day, an open transaction list is closed first. The list, header,
     * TabsActivity pager and pie chart (direction 0) are then updated.
     */
    @Override
    public void decreaseDateArrowClicked() {

        dateRange.adjustDateRange(-1);

        if (globalSettings.resetToSummaryList || filterFlag == 0) {
            if (categoryViewerFragment != null && categoryViewerFragment.isVisible()) {

                fragmentStack.clear();
                onEmptyStack();
            }
        }

        setParentList(true);


        // Still in single pane with the transaction list open: its header and rows are redone for
        // the new range.
        if(fragmentStack.contains(0) && !isDualPane)
        {

            setChildHeader();
            if(currentItemSelected != null)
                categoryViewerFragment.updateDataSet(getCategorySpecificTransactions(), true);

            checkToShowEmptyFragment("decrease", categoryViewerFragment.getCategoryCount());
        }
        else
        {
            headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));

            checkToShowEmptyFragment("increase", parentRecyclerAdapter.getItemCount());
        }

        try
        {
            if(transactionTypeFlag == 0)
                ((TabsActivity) getActivity()).setInformationChanger(1);
            else
                ((TabsActivity) getActivity()).setInformationChanger(2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        checkPieChartFragmentForChangeChart(0);
    }

    @Override
    public void removeAddFragment() {
            StaticMethods.removeAddFragment(getActivity().getSupportFragmentManager(), "ADD_TRAN_FRAG");
            addTransactionFlag = -1;
            addFragmentTransaction = null;

    }

    /**
     * Same steps as decreaseDateArrowClicked with the range moved forward and the pie chart told
     * direction 1.
     */
    @Override
    public void increaseDateArrowClicked() {

        dateRange.adjustDateRange(1);

        if (globalSettings.resetToSummaryList || filterFlag == 0) {
            if (categoryViewerFragment != null && categoryViewerFragment.isVisible()) {

                fragmentStack.clear();
                onEmptyStack();
            }
        }

        setParentList(true);


        if(fragmentStack.contains(0) && !isDualPane)
        {
            setChildHeader();
            categoryViewerFragment.updateDataSet(getCategorySpecificTransactions(), true);
            checkToShowEmptyFragment("increase", categoryViewerFragment.getCategoryCount());
        }
        else
        {


            headerHolder.updateHeaderText(headerHolder.summary, StaticMethods.currencyFormat.format(getParentValue()));

            checkToShowEmptyFragment("increase", parentRecyclerAdapter.getItemCount());
        }

        try
        {
            if(transactionTypeFlag == 0)
                ((TabsActivity)getActivity()).setInformationChanger(1);
            else
                ((TabsActivity)getActivity()).setInformationChanger(2);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        checkPieChartFragmentForChangeChart(1);
    }

    /**
     * Opens the selected row's transactions. Single pane shows the up arrow and pushes 0 once;
     * dual pane pushes nothing. The buttons follow the pie chart, and animation runs unless
     * skipAnimation is true.
     */
    @Override
    public void showTransactionFragment(boolean skipAnimation)
    {
        Log.d("DW", "Show Trans Fragment.");
        showUpEnabled(!isDualPane);

        if(isPieChartVisible())
        {
            fabAdd.hide();
            fabInfo.show();
        }
        else
        {
            fabAdd.show();
            fabInfo.hide();
        }

        if(!fragmentStack.contains(0) && !isDualPane)
            fragmentStack.add(0);

        showShadowFragment(R.id.container_shadow);

        categoryViewerFragment.showTransactionFragment(getChildFragmentManager(), R.layout.transaction_child_material, getCategorySpecificTransactions(), transactionTypeFlag, !skipAnimation);

        checkToShowEmptyFragment("show tranny", categoryViewerFragment.getCategoryCount());
    }

    /**
     * Direction codes: 1 steps an open chart forward, 0 back, 2 redraws it for a new range; other
     * values do nothing.
     */
    public void checkPieChartFragmentForChangeChart(int direction)
    {
        PieChartFragment pieFragment = (PieChartFragment) getChildFragmentManager().findFragmentByTag("pie_chart_tag");
        if(pieFragment != null)
        {
            switch(direction)
            {
                case 1:
                    pieFragment.increaseDateArrowClicked(dateRange);
                    break;
                case 0:
                    pieFragment.decreaseDateArrowClicked(dateRange);
                    break;
                case 2:
                    pieFragment.switchChartForDateRange(dateRange);
                    break;
            }
        }
    }


    /**
     * Flips the legend of the pie chart if one exists.
     */
    public void togglePieChartLegend()
    {
        Log.d("DW", "Toggle That Bitch");
        PieChartFragment pieFragment = (PieChartFragment) getChildFragmentManager().findFragmentByTag("pie_chart_tag");
        if(pieFragment != null)
            pieFragment.toggleLegend();
    }

    /**
     * True only when the chart fragment exists and is visible.
     */
    public boolean isPieChartVisible()
    {
        PieChartFragment pieChartFragment = (PieChartFragment) getChildFragmentManager().findFragmentByTag("pie_chart_tag");
        if(pieChartFragment != null && pieChartFragment.isVisible())
            return true;

        return false;
    }

    /**
     * Shows the chart's help and returns true when the chart is visible, so showHelp can stop
     * there.
     */
    public boolean showPieChartHelp()
    {
        PieChartFragment pieChartFragment = (PieChartFragment) getChildFragmentManager().findFragmentByTag("pie_chart_tag");
        if(pieChartFragment != null && pieChartFragment.isVisible())
        {
            pieChartFragment.showHelp();
            return true;
        }

        return false;
    }

    /**
     * An open transaction list is closed first and the form is delayed by the short animation time
     * so the two do not overlap. 1 is pushed, and the menu is rebuilt 100 ms later to show the
     * add-form items.
     */
    public void showAddTransactionFragment(int addFlag, Transaction tran) {

        showUpEnabled(true);
        fabAdd.hide(true);

        showShadowFragment(R.id.container_shadow);

        int animTime = 0;
        if(categoryViewerFragment.isVisible())
        {
            categoryViewerFragment.removeTransactionFragment(getChildFragmentManager(), true);
            animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        StaticMethods.showAddTransactionFragment(addFlag, transactionTypeFlag, tran, getActivity().getSupportFragmentManager(), animTime);

        fragmentStack.add(1);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().supportInvalidateOptionsMenu();
            }
        }, 100);

    }

}
