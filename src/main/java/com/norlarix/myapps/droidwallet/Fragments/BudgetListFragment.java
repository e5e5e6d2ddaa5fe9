/*
 * Shows budgets as a summary list with one row per interval type, each with its budgeted total,
 * amount spent and amount left, plus a child viewer fragment that lists the single budgets of the
 * selected interval. onResume posts startSetList after a delay, and that runnable builds the list
 * through setList and setParentRecyclerView; getBudgetParentItems reads the interval rows from
 * MoneyDbAdapter and sums expenses over each interval's current date range. Row clicks, the filter
 * dialog, the delete dialog and saved budgets all lead back to setList or setParentRecyclerView.
 * fragmentStack records the open overlay (0 for the viewer, 1 for the add form), and that drives
 * the up arrow, back handling and the filter menu item. The selection, filter and budget being
 * edited are kept across recreation through the saved-state bundle.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.Classes.BudgetParentItem;
import com.norlarix.myapps.droidwallet.Classes.HeaderHolder;
import com.norlarix.myapps.droidwallet.Classes.HighlightedRecyclerAdapter;
import com.norlarix.myapps.droidwallet.Classes.TransparentItemDivider;
import com.norlarix.myapps.droidwallet.DWFragment;
import com.norlarix.myapps.droidwallet.HiddenTabHolder;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.SettingsFragmentHolder;
import com.norlarix.myapps.droidwallet.TabsActivity;
import com.norlarix.myapps.droidwallet.dialogs.DateRangeDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.DeleteBudgetDialog;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

/**
 * Acts as the viewer's pop-up menu listener, so edit and delete requests for single budgets arrive
 * in onPopUpMenuItemSelected.
 */
public class BudgetListFragment extends DWFragment implements BudgetViewerFragment.BudgetItemPopUpMenuInterface{

    private FloatingActionButton fabAdd;
    private MoneyDbAdapter db;

    /**
     * -1 means no filter. Any other value is an interval flag that is passed straight to
     * db.getBudgetTypes, so only that interval's summary row is built. It is saved under
     * "filter_pos".
     */
    private int FILTER_POS = -1;
    /**
     * Created once in checkDateRange and shared by getBudgetParentItems and getBudgetItems. Both
     * set its interval again before they read any dates, because each earlier use leaves it
     * pointing at a different interval.
     */
    private DateRange dateRange;
    private HeaderHolder headerHolder;
    /**
     * Display names for intervals, indexed by DateRange.getIntervalPosition of an interval id
     * rather than by the id itself.
     */
    private String[] intervals;
    private ParentRecyclerAdapter parentRecyclerAdapter;
    private GlobalSettings globalSettings;
    private boolean isDualPane;
    /**
     * The summary row whose budgets the viewer shows. It is null when no row is selected, which
     * makes the header show the overall count. It is saved under "item".
     */
    private BudgetParentItem currentBudgetSelected = null;
    /**
     * Budget for the add form, restored from "budget" and passed back in by
     * showAddTransactionFromBackStack. removeAddFragment sets it to null so a closed form is not
     * reopened with old data.
     */
    private Budget addBudgetFragmentBudget;
    private BudgetViewerFragment budgetViewerFragment;

    private RecyclerView recyclerView;
    private View emptyListView;

    /**
     * Kept in a field so that checkDialogStates can attach it again to a delete dialog that
     * outlived the previous fragment instance.
     */
    private DeleteBudgetDialog.DeleteBudgetInterface deleteBudgetInterface = new DeleteBudgetDialog.DeleteBudgetInterface() {
        @Override
        public void onDeleteDialogResult(int dialogResult, int viewHolderPosition, Budget budget) {
            // Only the positive button deletes. The viewer row is removed by the position captured
            // when the dialog opened, and the summaries are then rebuilt because the interval
            // totals and counts have changed.
            if (dialogResult == Dialog.BUTTON_POSITIVE) {
                db.deleteBudget(budget.id);
                if(budgetViewerFragment != null){
                    budgetViewerFragment.removeItem(viewHolderPosition);
                }
                setParentRecyclerView(true);
            }
        }
    };

    /**
     * The arguments bundle is empty; the fragment reads all of its state from the saved-state
     * bundle and from the database.
     */
    public static BudgetListFragment newInstance() {
        Log.d("life", "Budget new Instance.");
        BudgetListFragment fragment = new BudgetListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGlobalSettings();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment has no UI, and none of the view fields are set here.
        if (container == null) {
            return null;
        }
        setGlobalSettings();
        View view = inflater.inflate(R.layout.budget_material, container, false);

        View headerTop = view.findViewById(R.id.header_top);
        // Theme value 1 gets the light header colour and every other value gets the dark one.
        if(globalSettings.themeSelection != 1){
            headerTop.setBackgroundColor(getResources().getColor(R.color.purple_900));
        }
        else{
            headerTop.setBackgroundColor(getResources().getColor(R.color.purple_50));
        }
        Log.d("life", "Budget Create View.");
        // Uses the shared adapter instance and opens it only when it is closed, so a connection
        // that is already open is not opened again.
        if(!((db = MoneyDbAdapter.getInstance(getActivity())).isOpen())){
            db.open();
        }
        setListView(view);
        TextView titleView = (TextView)view.findViewById(R.id.header_title);
        titleView.setText(getString(R.string.budget_title));
        setFabButton(view);

        // Saved values are applied here and again in onActivityCreated. Applying them twice gives
        // the same result, and the adapter is only attached again when one already exists.
        if(savedInstanceState != null){
            initiateValuesFromSavedStateBundle(savedInstanceState);
        }
        return view;
    }

    /**
     * Sets the settings once. Under TabsActivity it uses the activity's instance so that changes
     * made there are seen here; any other host gets a fresh instance. It is called from onCreate,
     * onCreateView and onResume, and the first call that sets a value wins.
     */
    public void setGlobalSettings(){
        if (globalSettings == null) {
            if (getActivity() instanceof TabsActivity) {
                globalSettings = ((TabsActivity) getActivity()).getGlobalSettings();
            } else {
                globalSettings = new GlobalSettings(getActivity());
            }
        }
    }

    private void setFabButton(View view){

        fabAdd = (FloatingActionButton)view.findViewById(R.id.fab_add_button);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null budget opens the form for a new budget rather than an edit.
                showAddBudgetFragment(null);
            }
        });

    }

    /**
     * Binds the list, empty view and header views. onResume calls it again if the list view was
     * never bound.
     */
    public void setListView(View root){
        recyclerView = (RecyclerView)root.findViewById(R.id.header_list);
        setRecyclerViewAttributes();

        emptyListView = root.findViewById(R.id.empty_list);
        // Starts hidden; checkToShowEmptyView later shows or hides it by item count.
        StaticMethods.hideEmptyView(emptyListView);
        // The header's summary and count fields are used by other methods as the default header
        // text.
        headerHolder = new HeaderHolder(root, R.id.list_header_total, R.id.list_header_name);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("life", "Budget Activity Created.");
        setHasOptionsMenu(true);
        // The resource flag decides whether the viewer sits beside the list (dual pane) or covers
        // it.
        isDualPane = getResources().getBoolean(R.bool.dual_pane);
        intervals = getResources().getStringArray(R.array.time_intervals);

        if(savedInstanceState != null){
            initiateValuesFromSavedStateBundle(savedInstanceState);
        }
        // Has to run before any list build, because getBudgetParentItems and getBudgetItems both
        // use dateRange.
        checkDateRange();

        // The viewer is a child fragment declared in the layout, so it must be looked up after the
        // views exist.
        initiateBudgetViewerFragment();
        // Registers this fragment with the tab host in slot 4. The cast fails under any other
        // host, and the exception is caught so that setup goes on.
        try{
            ((TabsActivity)getActivity()).updateWeakReference(this, 4);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        super.onActivityCreated(savedInstanceState);
    }

    public void initiateBudgetViewerFragment(){
        budgetViewerFragment = (BudgetViewerFragment)getChildFragmentManager().findFragmentById(R.id.budget_viewer_fragment);
        // The viewer starts hidden with no animation and is shown only once a summary row is
        // selected.
        budgetViewerFragment.removeBudgetFragment(getChildFragmentManager(), false);
        if(globalSettings.isOldSchool()){
            budgetViewerFragment.addColoredDividerLine(getResources().getColor(R.color.purple_900));
        }
    }

    /**
     * Dialogs are restored by the FragmentManager, but their callbacks are fields of the old
     * fragment instance. This attaches the current ones again, using the tags the dialogs were
     * shown with.
     */
    public void checkDialogStates(){
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            DateRangeDialogFragment dateRangeDialogFragment = (DateRangeDialogFragment) fragmentManager.findFragmentByTag("DIALOG_DATE_RANGE_BUDGET");
            if (dateRangeDialogFragment != null) {
                dateRangeDialogFragment.setDateRangeResult(dateRangeResult);
            }
            DeleteBudgetDialog deleteDialog = (DeleteBudgetDialog) fragmentManager.findFragmentByTag("DELETE_DIALOG_BUDGET");
            if(deleteDialog != null){
                deleteDialog.setDeleteInterface(deleteBudgetInterface);
            }
        }
    }

    public boolean onBackPressed(){
        // Returns whatever removeTopFragmentFromStack reports, which tells the caller whether back
        // was handled here.
        return removeTopFragmentFromStack();
    }

    public void initiateValuesFromSavedStateBundle(Bundle savedInstanceState){
        FILTER_POS = savedInstanceState.getInt("filter_pos");
        this.currentBudgetSelected = savedInstanceState.getParcelable("item");
        this.addBudgetFragmentBudget = savedInstanceState.getParcelable("budget");
        // Only attaches an adapter that already exists. On first creation the adapter is built
        // later in setParentRecyclerView.
        if(recyclerView != null && parentRecyclerAdapter != null){
            parentRecyclerAdapter.setRecyclerView(recyclerView);
            recyclerView.setAdapter(parentRecyclerAdapter);
        }
    }

    @Override
    public void onPopUpMenuItemSelected(int itemId, Budget budget, int position) {
        // Menu item 0 opens the edit form for the budget, 1 asks to delete it, and any other id is
        // ignored.
        switch (itemId) {
            case 0:
                showAddBudgetFragment(budget);
                break;
            case 1:
                okCancelDelete(budget, position);
                break;
        }
    }

    public void onBudgetSaved(Budget budget){
        Log.d("DW", "New Budget!!");
        // Closes the add form first, so the stack check below sees only what is left underneath
        // it.
        removeTopFragmentFromStack();
        // With the viewer still open (0 in the stack), the header and the viewer's list are
        // refreshed for the selected interval; otherwise the header shows the total budget count.
        if(fragmentStack.contains(0)) {
            headerHolder.updateHeaderDisplay(currentBudgetSelected.interval, currentBudgetSelected.count, 250);
            budgetViewerFragment.updateDataSet(getBudgetItems(currentBudgetSelected.interval_id), true);
        }
        else{
            int count = db.getBudgetListCount();
            headerHolder.updateHeaderDisplay(headerHolder.summary, count, 250);
        }
        setParentRecyclerView(true);
    }

    /**
     * Builds one summary item per row from db.getBudgetTypes. Total and count come from that row,
     * and spent is the sum of the expense amount for each budgeted category over the interval's
     * current period. For example, a total of 300 with categories that spent 120 and 200 gives
     * spent 320 and to_spend -20, and that row is then shown in red.
     */
    public ArrayList<BudgetParentItem> getBudgetParentItems(boolean animate){
        Cursor typeCursor = db.getBudgetTypes(FILTER_POS);
        // Each cursor is handed to managed-cursor handling and is also closed explicitly below
        // once it has been read.
        startManagingCursor(typeCursor);
        typeCursor.moveToFirst();
        Log.d("DW", "Set parent list budget count: " + typeCursor.getCount() + " animate: " + animate);
        ArrayList<BudgetParentItem> parentItems = new ArrayList<>();
        int summaryCount = 0;
        while(!typeCursor.isAfterLast()){
            BudgetParentItem item = new BudgetParentItem();
            item.interval_id = typeCursor.getInt(typeCursor.getColumnIndexOrThrow("interval_type"));
            item.interval = intervals[DateRange.getIntervalPosition(item.interval_id)];
            double spentTotal = 0;
            Cursor budgetSummary = db.fetchBudgetsForTypeSummaryList(item.interval_id);

            startManagingCursor(budgetSummary);
            budgetSummary.moveToFirst();
            // Sets the shared date range to the current period of this interval before the
            // database date strings are built from it.
            dateRange.setIntervalThenResetDate(item.interval_id, "bc");
            // Adds the number of budgets in this interval to the total shown in the header as
            // count : total.
            summaryCount += budgetSummary.getCount();
            // sum what was spent on each budgeted category within the interval
            while(!budgetSummary.isAfterLast()){
                Cursor spent = db.getExpenseTypeAmountTimeRange(dateRange.getStartDateforDBString()
                        , dateRange.getEndDateforDBString(), budgetSummary.getInt(budgetSummary.getColumnIndexOrThrow("t_type")));
                startManagingCursor(spent);
                // A null or empty spent cursor adds nothing, so a category with no expenses counts
                // as 0 spent.
                if(spent != null && spent.getCount() > 0) {
                    spent.moveToFirst();
                    spentTotal += spent.getDouble(spent.getColumnIndexOrThrow("t_amount"));
                    spent.close();
                }
                budgetSummary.moveToNext();
            }
            budgetSummary.close();
            // The date range is reset a second time after the user's date pattern is applied, so
            // the start and end strings for display use that pattern. The database strings were
            // read earlier.
            dateRange.applyDatePattern(globalSettings.datePattern);
            dateRange.setIntervalThenResetDate(item.interval_id, "bc");
            item.startDate = dateRange.getStartDateString();
            item.endDate = dateRange.getEndDateString();

            item.total = typeCursor.getDouble(typeCursor.getColumnIndexOrThrow("t_amount"));
            item.spent = spentTotal;
            item.count = typeCursor.getInt(typeCursor.getColumnIndexOrThrow("COUNT"));
            item.to_spend = item.total - spentTotal;
            parentItems.add(item);
            typeCursor.moveToNext();
        }
        typeCursor.close();
        // The animated call leaves out the third argument; the non-animated call passes 0
        // explicitly.
        if(animate) {
            headerHolder.updateHeaderText(headerHolder.summary, headerHolder.count + " : " + summaryCount);
        }
        else{
            headerHolder.updateHeaderText(headerHolder.summary, headerHolder.count + " : " + summaryCount, 0);
        }

        return parentItems;
    }

    /**
     * Touching the summary list while the viewer is visible closes the viewer, clears the stack
     * and puts the total count back in the header. The touch is never consumed (false), so the
     * rows still receive clicks.
     */
    public void setRecyclerViewAttributes(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (budgetViewerFragment != null && budgetViewerFragment.isVisible()) {
                    removeShadowFragment(R.id.container_shadow);
                    // In dual pane the selection is kept so the highlight stays on the row; in
                    // single pane it is cleared along with all highlights.
                    if (!isDualPane) {
                        currentBudgetSelected = null;
                        parentRecyclerAdapter.resetAllToNonSelected();
                    }
                    budgetViewerFragment.removeBudgetFragment(getChildFragmentManager(), true);
                    int count = db.getBudgetListCount();
                    Log.d("DW", "ontoch before update:");
                    headerHolder.updateHeaderDisplay(headerHolder.summary, count, 250);
                    fragmentStack.clear();
                    showUpEnabled(false);
                }
                return false;
            }
        });
    }

    /**
     * On the first call it builds the adapter and attaches it; on later calls it only swaps the
     * items. It returns early if the list view has not been bound yet.
     */
    private void setParentRecyclerView(boolean animate) {
        if (recyclerView == null)
            return;

        // An animator is put back only when animation is wanted and none is set; with animation
        // off, change animations are disabled entirely.
        if (animate && recyclerView.getItemAnimator() == null) {
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        } else if (!animate) {
            recyclerView.setItemAnimator(null);
        }

        if (parentRecyclerAdapter == null) {
            parentRecyclerAdapter = new ParentRecyclerAdapter(recyclerView, getBudgetParentItems(animate));
            recyclerView.setAdapter(parentRecyclerAdapter);
            // The divider is added only when the adapter is first created, so repeated refreshes
            // do not stack extra decorations.
            if (globalSettings.isOldSchool()) {
                recyclerView.addItemDecoration(new TransparentItemDivider(getActivity(), LinearLayoutManager.VERTICAL, getResources().getColor(R.color.background_color_old_school)));
            }
            if (isDualPane) {
                // In dual pane with nothing selected, the first row is clicked once layout has
                // run, so the viewer opens on an interval instead of staying empty.
                if(currentBudgetSelected == null){
                    if(parentRecyclerAdapter.getItemCount() > 0){
                        // Posted so it runs after layout. Before that, findViewHolderForPosition
                        // has no holder to return for the new adapter, and a row not laid out
                        // yet still has none.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0);
                                if (holder != null)
                                    holder.mainLayout.performClick();
                            }
                        });
                    }
                }
                else {
                    // For a restored selection, the row with the same interval_id is clicked. If
                    // that interval is gone, the first row is clicked; if the list is empty, the
                    // viewer is shown with getBudgetItems(-1).
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean showFrag = true;
                            for (int x = 0; x < parentRecyclerAdapter.getItemCount(); x++) {
                                if (parentRecyclerAdapter.getItem(x).interval_id == currentBudgetSelected.interval_id) {
                                    showFrag = false;
                                    ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(x);
                                    holder.mainLayout.performClick();
                                    break;
                                }
                            }
                            if (showFrag) {
                                if (parentRecyclerAdapter.getItemCount() > 0) {
                                    ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0);
                                    holder.mainLayout.performClick();
                                } else {
                                    budgetViewerFragment.showBudgetFragment(getChildFragmentManager(), getBudgetItems(-1), animate);
                                }
                            }
                        }
                    });
                }
            }

        } else {
            // While the viewer is visible, the summary items change without animation.
            if (budgetViewerFragment.isVisible()) {
                recyclerView.setItemAnimator(null);
            } else {
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }
            parentRecyclerAdapter.updateItems(getBudgetParentItems(animate));
            if (isDualPane) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With nothing selected, the first row becomes the selection; if there are
                        // no rows, the runnable stops and the viewer is left as it was.
                        if(currentBudgetSelected == null){
                            if(parentRecyclerAdapter.getItemCount() > 0){
                                currentBudgetSelected = parentRecyclerAdapter.getItem(0);
                            }
                            else{
                                return;
                            }
                        }
                        boolean showFrag = true;
                        for (int x = 0; x < parentRecyclerAdapter.getItemCount(); x++) {
                            if (parentRecyclerAdapter.getItem(x).interval_id == currentBudgetSelected.interval_id) {
                                showFrag = false;
                                ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(x);
                                holder.mainLayout.performClick();
                                break;
                            }
                        }
                        if (showFrag) {
                            if (parentRecyclerAdapter.getItemCount() > 0) {
                                ParentRecyclerAdapter.ViewHolder holder = (ParentRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForPosition(0);
                                holder.mainLayout.performClick();
                            } else {
                                budgetViewerFragment.showBudgetFragment(getChildFragmentManager(), getBudgetItems(-1), animate);

                            }
                        }
                    }
                });
            }
        }
        // The empty view follows the adapter's item count after either path.
        StaticMethods.checkToShowEmptyView(emptyListView, parentRecyclerAdapter.getItemCount());

    }

    /**
     * Opens the add form over the list: the up arrow goes on, the FAB is hidden, 1 is pushed, and
     * the menu is rebuilt so that onPrepareOptionsMenu hides the filter item.
     */
    public void showAddBudgetFragment(Budget budget) {
        showUpEnabled(true);
        fabAdd.hide(true);
        showShadowFragment(R.id.container_shadow);
        StaticMethods.showAddBudgetFragment(budget, getActivity().getSupportFragmentManager());
        fragmentStack.add(1);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Rebuilds the summary, then shows either the selected interval's budgets and name in the
     * viewer and header, or the total count. animate picks a duration argument of 250 or 0.
     */
    public void setList(boolean animate) {
        setParentRecyclerView(animate);
        if (animate && recyclerView.getItemAnimator() == null) {
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        } else if (!animate) {
            recyclerView.setItemAnimator(null);
        }

        if (currentBudgetSelected != null) {
            budgetViewerFragment.showBudgetFragment(getChildFragmentManager(), getBudgetItems(currentBudgetSelected.interval_id), animate);
            Log.d("DW", "Before update header: current != null");
            headerHolder.updateHeaderDisplay(currentBudgetSelected.interval, currentBudgetSelected.count, animate ? 250 : 0);
        }
        else {
            int count = db.getBudgetListCount();
            Log.d("DW", "Before update header: current == null " + count + " " + animate);
            headerHolder.updateHeaderDisplay(headerHolder.summary, count, animate ? 250 : 0);
        }
        StaticMethods.checkToShowEmptyView(emptyListView, parentRecyclerAdapter.getItemCount());
    }

    /**
     * For each budget row, the shared date range is set to that row's interval before the Budget
     * is built from db, dateRange and the cursor, so each budget gets its own interval's dates.
     */
    public ArrayList<Budget> getBudgetItems(long interval_id) {
        Cursor budgetCursor = db.fetchBudgetsForTypeList(interval_id);
        startManagingCursor(budgetCursor);
        budgetCursor.moveToFirst();
        ArrayList<Budget> budgetList = new ArrayList<>();
        while (!budgetCursor.isAfterLast()) {
            dateRange.setIntervalType(budgetCursor.getInt(budgetCursor.getColumnIndexOrThrow("interval_type")), true, "budget");
            Budget budget = new Budget(db, dateRange, budgetCursor);
            budgetCursor.moveToNext();
            budgetList.add(budget);
        }
        return budgetList;
    }


    /**
     * The message lists the interval name, amount and category. The position is passed through the
     * dialog so the confirmed delete can remove the matching viewer row. The tag matches the one
     * checkDialogStates looks for.
     */
    private void okCancelDelete(final Budget budget, final int position ){
        DeleteBudgetDialog deleteBudgetDialog = DeleteBudgetDialog.newInstance("Delete Budget",
                "Budget Interval: " + DateRange.getIntervalString(intervals, (int)budget.intervalId)
                        + "\n" + "Amount: " + budget.total + "\n" + "Category: " + budget.category + "\n\nDelete this Budget?",
                budget, position);
        deleteBudgetDialog.setDeleteInterface(deleteBudgetInterface);
        deleteBudgetDialog.show(getFragmentManager(), "DELETE_DIALOG_BUDGET");
    }

    public void showHelp(){

        String message = "** Budgets **\nCreate and view budgets to help manage your money.\n"
                + "Budgets are designed to help you manage your spending on any expense category that you specify.  For example: you can create a budget to spend $100 a week on food.\n"
                + "Under 'Weekly' you'll see the current weekly budget for food, and will see if you are under or over that budget.\n"
                + "\n** SUMMARY LIST **\nThe Summary List will show each Date Range you have made Budgets for, and will give an overall view of the total budget for that date range, as well as how much you've spent and how much you have to spend.  Clicking on a Date Range will give you a detailed list of Budgets.\n"
                + "\n** NEW BUDGET **" +
                "\nTo add a new budget select the Add Button in the bottom right corner.\n" +
                "\n** FILTER **\nYou can filter the budget list to show certain types of budgets. You can view all your current budgets, or a single type of budget.\n" +
                "\n** Start of week **\nBy default the start of a week is Sunday.  This can be changed under settings.  MENU -> Settings.\n" +
                "\n*NOTE*\nThis budget list shows only current budgets.\n" +
                "Budgets are designed by you for your own needs.  Using budgets will not guarantee that you will save money.";

        showHelp(getActivity(), message);
    }

    public void createFilterDialog(){
        int check;
        // position 0 in the dialog is "all", intervals follow after it
        if (FILTER_POS > -1){
            check = DateRange.getIntervalPosition(FILTER_POS) + 1;
        }
        else{
            check = 0;
        }

        DateRangeDialogFragment dateRangeDialogFragment = DateRangeDialogFragment.newInstance(getString(R.string.show_date_range), true, check, true);
        dateRangeDialogFragment.setDateRangeResult(dateRangeResult);
        dateRangeDialogFragment.show(getFragmentManager(), "DIALOG_DATE_RANGE_BUDGET");
    }

    /**
     * When the host is a HiddenTabHolder the up arrow is turned on whatever value is passed;
     * otherwise it changes only while this fragment is visible.
     */
    public void showUpEnabled(boolean value){
        if(getActivity() instanceof HiddenTabHolder){
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else if(isVisible()){
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(value);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Item id 0 is the filter entry, which is shown only when no viewer or add form is open.
        if (fragmentStack.isEmpty()) {
            menu.findItem(0).setVisible(true);
        } else {
            menu.findItem(0).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * In dual pane the viewer alone (stack head 0) gets no up arrow because the list is still
     * visible beside it, while the add form does get one. In single pane any open overlay turns
     * the up arrow on.
     */
    public void optionsMenuShowUpEnabledHelper(){
        if(isDualPane){
            if(fragmentStack.isEmpty()){
                showUpEnabled(false);
            }
            else if(fragmentStack.get(0) != 0){
                showUpEnabled(true);
            }
            else{
                showUpEnabled(false);
            }
        }
        else {
            showUpEnabled(!fragmentStack.isEmpty());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenuShowUpEnabledHelper();

        // The ids 0, 4 and 3 are the ones onOptionsItemSelected switches on; the filter id must
        // stay 0 for onPrepareOptionsMenu.
        MenuItem filterMenu = menu.add(0, 0, 0, R.string.filter).setIcon(R.drawable.ic_filter_list_white_24dp);
        MenuItemCompat.setShowAsAction(filterMenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem seMenu = menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.ic_settings_white_24dp);
        MenuItemCompat.setShowAsAction(seMenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem menuItem = menu.add(0, 3, 0, R.string.help).setIcon(R.drawable.ic_help_white_24dp);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the top overlay in the same way as back.
                removeTopFragmentFromStack();
                return true;
            case 0:
                createFilterDialog();
                return true;
            case 3:
                showHelp();
                return true;
            case 4:
                // Settings changed there are picked up in onResume through updateGlobalSettings.
                startActivityForResult(new Intent(getActivity(),  SettingsFragmentHolder.class), 12345);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("filter_pos", FILTER_POS);
        outState.putParcelable("item", currentBudgetSelected);
        // The budget is read from the add form that is currently shown, so an edit in progress can
        // be reopened after recreation.
        outState.putParcelable("budget", StaticMethods.getBudgetFromAddBudgetFragment(getActivity().getSupportFragmentManager()));
    }

    /**
     * Created only once. MONTHLY is the starting interval.
     */
    public void checkDateRange(){
        // The null check keeps the current period and interval across resumes instead of resetting
        // them to the starting monthly range.
        if(dateRange == null) {
            dateRange = new DateRange(globalSettings);
            dateRange.setInitialDateRange("budget check date range.");
            dateRange.setIntervalType(DateRange.MONTHLY, false, "budget");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("life", "Budget frag resume.");
        // The settings are refreshed on every resume because the settings screen may have changed
        // them.
        if(globalSettings != null){
            globalSettings.updateGlobalSettings(getActivity());
        }
        else{
            setGlobalSettings();
        }
        checkDateRange();
        if(!db.isOpen()){
            db.open();
        }
        if(recyclerView == null){
            setListView(getView());
        }
        // The date range is set to the current week start, offsets and pattern. The interval type
        // is applied again only when the day offset changed, and the flag is then cleared so this
        // happens once per change.
        if(dateRange != null){
            dateRange.setDefaultDayOfWeek(DateRange.getCalendarDay(globalSettings.defaultDayOfWeek));
            dateRange.setOffSets(globalSettings.defaultDayOffsetForMonthly, globalSettings.defaultWeeklyOffset);
            dateRange.applyDatePattern(globalSettings.datePattern);
            if(globalSettings.dayOffsetChanged){
                dateRange.setIntervalType(globalSettings.defaultTimeRange, true, "budget");
                globalSettings.dayOffsetChanged = false;
            }
        }
        // The list is built after a delay: the tab host gives the delay for slot 4, and any other
        // host uses 50 ms. Dialog callbacks are attached again right away.
        if(getActivity() instanceof  TabsActivity) {
            listSetter.postDelayed(startSetList, ((TabsActivity) getActivity()).getDelayTime(4));
        }
        else{
            listSetter.postDelayed(startSetList, 50L);
        }
        checkDialogStates();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("life", "On Destroy Budget Fragment.");
        // Removes a pending startSetList so that it cannot run against a destroyed fragment.
        if(listSetter != null){
            listSetter.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void decreaseDateArrowClicked() {
        // Moves the shared date range back one period; the increase arrow below moves it forward
        // one period.
        dateRange.adjustDateRange(-1);
    }

    @Override
    public void removeAddFragment() {
        // Removes the form by the tag "ADD_BUDGET_FRAG" and rebuilds the menu so that the filter
        // item can return.
        StaticMethods.removeAddFragment(getActivity().getSupportFragmentManager(), "ADD_BUDGET_FRAG");
        addBudgetFragmentBudget = null;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void increaseDateArrowClicked() {
        dateRange.adjustDateRange(1);
    }


    @Override
    public void showTransactionFragment(boolean noAnimation) {
        showUpEnabled(!isDualPane);
        showShadowFragment(R.id.container_shadow);
        fabAdd.show();
        Log.d("DW", "show budget viewer fragment.");
        headerHolder.updateHeaderDisplay(currentBudgetSelected.interval, currentBudgetSelected.count, noAnimation ? 0 : 250);
        budgetViewerFragment.showBudgetFragment(getChildFragmentManager(), getBudgetItems(currentBudgetSelected.interval_id), !noAnimation);
        if (!fragmentStack.contains(0)) {
            fragmentStack.add(0);
        }
    }

    @Override
    public void removeTransactionFragment() {
        budgetViewerFragment.removeBudgetFragment(getChildFragmentManager(), true);
    }

    @Override
    public void showAddTransactionFromBackStack() {
        // Reopens the form with the remembered budget. Unlike showAddBudgetFragment, it pushes
        // nothing, so the stack entry restored with the state is kept as it was.
        showUpEnabled(true);
        fabAdd.hide();
        StaticMethods.showAddBudgetFragment(addBudgetFragmentBudget, getActivity().getSupportFragmentManager());
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showPieChartFragment(boolean animate) {

    }

    @Override
    public void onEmptyStack() {
        removeShadowFragment(R.id.container_shadow);
        fabAdd.show();
        if (!isDualPane) {
            currentBudgetSelected = null;
            parentRecyclerAdapter.resetAllToNonSelected();
        }
        budgetViewerFragment.removeBudgetFragment(getChildFragmentManager(), true);
        int count = db.getBudgetListCount();
        Log.d("DW", "on empty fragment: ");
        headerHolder.updateHeaderDisplay(headerHolder.summary, count, 250);
        showUpEnabled(false);
        getActivity().supportInvalidateOptionsMenu();
    }

    private final DateRangeDialogFragment.DateRangeResult dateRangeResult = new DateRangeDialogFragment.DateRangeResult() {
        @Override
        public void dateRangeResult(int position) {
            // Position 0 means all intervals and clears the filter. Position n maps to the
            // interval flag at n-1, and negative positions are ignored. For example, position 1
            // uses getIntervalFlag(0).
            if (position >= 0) {
                if (position == 0) {
                    FILTER_POS = -1;
                    setList( true);
                } else {
                    FILTER_POS = DateRange.getIntervalFlag(position - 1);
                    // If the new filter is the interval already shown, the viewer stays open;
                    // otherwise it is closed before the list is rebuilt, and in single pane the
                    // selection is cleared as well.
                    if(currentBudgetSelected != null && currentBudgetSelected.interval_id == FILTER_POS){
                        setList(true);
                    }
                    else{
                        removeShadowFragment(R.id.container_shadow);
                        if (!isDualPane) {
                            currentBudgetSelected = null;
                            parentRecyclerAdapter.resetAllToNonSelected();
                        }
                        removeTransactionFragment();
                        budgetViewerFragment.removeBudgetFragment(getChildFragmentManager(), true);
                        setList( true);
                    }
                }
            }
        }
    };

    /**
     * Adapter for the summary rows. Selection is tracked by interval_id in the base class's
     * selectedId rather than by position, so the highlight follows the interval when items are
     * replaced.
     */
    public class ParentRecyclerAdapter extends HighlightedRecyclerAdapter<BudgetParentItem, ParentRecyclerAdapter.ViewHolder>{

        private int purpleBoxColor;
        private ShapeDrawable purpleDrawable;

        public ParentRecyclerAdapter(RecyclerView recyclerView, ArrayList<BudgetParentItem> items){
            super(recyclerView, items);
            // The colour and oval drawable are made once per adapter, and every view holder uses
            // the same drawable.
            purpleBoxColor = getResources().getColor(R.color.purple_400);
            purpleDrawable = StaticMethods.getOvalShapeDrawable(purpleBoxColor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (globalSettings.isOldSchool()) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.budget_parent_item_oldschool, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.budget_parent_item_material, parent, false);
            }
            return new ViewHolder(itemView);
        }
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            if (selectedId == mDataSet.get(position).interval_id) {
                holder.mainLayout.setSelected(true);
            } else {
                holder.mainLayout.setSelected(false);
            }
            BudgetParentItem item = mDataSet.get(position);
            holder.endDate.setText(item.endDate);
            holder.startDate.setText(item.startDate);
            holder.title.setText(item.interval);
            holder.total.setText(StaticMethods.currencyFormat.format(item.total));
            holder.to_spend.setText(StaticMethods.currencyFormat.format(item.to_spend));
            holder.spent.setText(StaticMethods.currencyFormat.format(item.spent));
            holder.budget_count.setText(item.count + " " + getString(R.string.budgets_count));
            // Zero or less left to spend is shown in red, and anything above zero in green.
            if (item.to_spend <= 0) {
                holder.to_spend.setTextColor(Color.RED);
            } else {
                holder.to_spend.setTextColor(Color.GREEN);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public View mainLayout;
            public View color;
            public TextView title;
            public TextView startDate;
            public TextView endDate;
            public TextView total;
            public TextView spent;
            public TextView to_spend;
            public TextView budget_count;

            public ViewHolder(View itemView) {
                super(itemView);
                mainLayout = itemView.findViewById(R.id.main_layout);
                color = itemView.findViewById(R.id.header_line_holder);
                // The colour view exists only in some row layouts, so it is styled only when it is
                // found.
                if(color != null) {
                    color.setBackgroundDrawable(purpleDrawable);
                }
                title = (TextView)itemView.findViewById(R.id.budget_item_title);
                startDate = (TextView)itemView.findViewById(R.id.budget_start_date);
                endDate = (TextView)itemView.findViewById(R.id.budget_end_date);
                total = (TextView)itemView.findViewById(R.id.budget_table_total);
                spent = (TextView)itemView.findViewById(R.id.budget_table_spent);
                to_spend = (TextView)itemView.findViewById(R.id.budget_table_to_spend);
                budget_count = (TextView)itemView.findViewById(R.id.budget_total);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The selection is set before showTransactionFragment, which reads it.
                // viewHolderItemClicked then updates the highlight by interval_id.
                currentBudgetSelected = mDataSet.get(getPosition());
                showTransactionFragment(false);
                viewHolderItemClicked(v, mDataSet.get(getPosition()).interval_id);

            }
        }
    }

    /**
     * Created with the fragment. It runs the delayed list build posted in onResume and is cleared
     * in onDestroy.
     */
    private final Handler listSetter = new Handler();

    private final Runnable startSetList = new Runnable() {
        @Override
        public void run() {
            // Builds the list without animation, then shows the overlay that the stack says should
            // be open.
            setList(false);
            showCorrectFragmentFromStack(true);
        }
    };
}
