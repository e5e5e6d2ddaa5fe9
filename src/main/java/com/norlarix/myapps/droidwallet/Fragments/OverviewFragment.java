/*
 * Shows the wallet's net, expense and income totals as a three-row RecyclerView. The totals come
 * from MoneyDbAdapter for one of three modes: all time, up to today, or a selectable DateRange.
 * Menu items, dialogs and the date arrows change the mode (overviewFlag) or the range. Each change
 * rebuilds the list through setRecyclerList and passes the new range to a child PieChartFragment
 * when one is open. onResume refreshes settings, chooses the shared linked range or a private one,
 * and posts a delayed runnable that sets the title and first fills the list. An open chart is
 * tracked as entry 2 in fragmentStack, which controls the visible menu items and what back does.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.HeaderHolder;
import com.norlarix.myapps.droidwallet.DWFragment;
import com.norlarix.myapps.droidwallet.HiddenTabHolder;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.SettingsFragmentHolder;
import com.norlarix.myapps.droidwallet.TabsActivity;
import com.norlarix.myapps.droidwallet.dialogs.DateRangeDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.ListDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.melnykov.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OverviewFragment extends DWFragment {

	//flags: 0 = date range, 1 = overall, 2= date up to today
    private int overviewFlag;
    /**
     * Callback for the filter dialog built in createFilterDialog.
     */
    private ListDialogFragment.ListDialogResult filterDialogResult = new ListDialogFragment.ListDialogResult() {
        @Override
        public void listDialogResult(int which, Bundle extras) {
            // Maps the dialog row to a mode in the same order as the array in createFilterDialog:
            // row 0 gives 1, row 1 gives 2, row 2 gives 0. Any other value leaves the mode
            // unchanged.
            if (which == 0)
                overviewFlag = 1;
            else if (which == 1)
                overviewFlag = 2;
            else if (which == 2)
                overviewFlag = 0;
            // When switching to date range mode while ranges are linked, the shared
            // StaticMethods.linkedDateRange is adopted, or created if no fragment has made it yet,
            // so this tab shows the same period as the others.
            if (overviewFlag == 0 && globalSettings.isLinked) {
                if (StaticMethods.linkedDateRange == null)
                    initializeLinkedDateRange();
                else
                    dateRange = StaticMethods.linkedDateRange;
                if (getActivity() instanceof TabsActivity)
                    ((TabsActivity)getActivity()).setInformationChanger(0);
                updateDateDisplay();
            }
            // The title and list are refreshed for every choice, not only for date range mode,
            // because modes 1 and 2 hide the arrows and show the overall label instead.
            setTitle(getView());
            setRecyclerList(true);
            // The new mode is passed as the chart flag, and which = 2 routes to the chart's
            // switchChartForDateRange.
            checkPieChartFragmentForChangeChart(overviewFlag,2);
        }
    };

    /**
     * Inner class so that it can read the fragment's globalSettings and resources. Text colours
     * are resolved once, in the constructor, from themeSelection: theme 1 uses the *_white colours
     * and any other value uses *_dark.
     */
    public class OverviewRecyclerAdapter extends RecyclerView.Adapter<OverviewRecyclerAdapter.ViewHolder> {
        /**
         * The list handed to the constructor is kept and later mutated in place by updateItems; it
         * is not copied.
         */
        public ArrayList<ListItem> mDataSet;
        private int green;
        private int red;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView amount;
            public TextView title;
            public ViewHolder(View v) {
                super(v);
                amount = (TextView)v.findViewById(R.id.amount);
                title = (TextView)v.findViewById(R.id.title);
            }
        }

        public OverviewRecyclerAdapter(ArrayList<ListItem> myDataset) {
            mDataSet = myDataset;
            if (globalSettings.themeSelection == 1) {
                green = getResources().getColor(R.color.green_white);
                red = getResources().getColor(R.color.red_white);
            } else {
                green = getResources().getColor(R.color.green_dark);
                red = getResources().getColor(R.color.red_dark);
            }
        }

        @Override
        public OverviewRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.over_item_material,
                            parent, false);
            return new OverviewRecyclerAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.amount.setText(mDataSet.get(position).amount);
            holder.title.setText(mDataSet.get(position).title);
            // Each row's amount is coloured by its own isGreen flag: net is green when not
            // negative, expense is always red, income is always green.
            holder.amount.setTextColor(mDataSet.get(position).isGreen ? green : red);
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        /**
         * Empties the current list from the last index down to 0, so each notifyItemRemoved(i)
         * refers to the position the item actually had at that moment. It then appends the new
         * rows, notifying each insert, so the attached item animator can animate the change
         * instead of redrawing everything.
         */
        public void updateItems(ArrayList<ListItem> newData) {
            if (mDataSet != null) {
                for (int i = mDataSet.size() - 1; i >= 0; i--) {
                    mDataSet.remove(i);
                    notifyItemRemoved(i);
                }
            }
            for (int i = 0; i < newData.size(); i++) {
                mDataSet.add(newData.get(i));
                notifyItemInserted(i);
            }
        }
    }

    /**
     * Plain holder for one overview row: a label, a currency-formatted amount and the colour
     * choice used in onBindViewHolder.
     */
    public class ListItem {
        public String title;
        public String amount;
        boolean isGreen;

        /**
         * The argument order is title, amount, colour flag, although the fields are assigned in a
         * different order.
         */
        public void setValeus(String t, String a, boolean ig) {
            amount = a;
            title = t;
            isGreen = ig;
        }
    }

    /**
     * Created in setHeader and hidden until the chart opens; the switch chart callback and
     * backPressed rewrite its text.
     */
    private HeaderHolder headerHolder;
    /**
     * Callback for showSwitchChartDialog. The row order there is Income, Expenses, Net Income.
     */
    private ListDialogFragment.ListDialogResult switchResult = new ListDialogFragment.ListDialogResult() {
        @Override
        public void listDialogResult(int which, Bundle extras) {
            // Row 0 gives chart type 1 (income). Rows 1 and 2 both give type 0, and row 2 also
            // sets net. Any other row keeps type 0 with net false and leaves the header alone.
            int type = 0;
            boolean net = false;
            if (which == 0) {
                type = 1;
                headerHolder.updateHeaderText("", getString(R.string.income));
            } else if (which == 1) {
                type = 0;
                headerHolder.updateHeaderText("", getString(R.string.expense));
            } else if (which == 2) {
                type = 0;
                net = true;
                headerHolder.updateHeaderText("", getString(R.string.net));
            }
            // The chart is looked up by the same tag used in togglePieChartLegend and
            // checkPieChartFragmentForChangeChart. Nothing happens if no chart is open.
            PieChartFragment pieChartFragment = (PieChartFragment)getChildFragmentManager().findFragmentByTag("pie_chart_tag");
            if (pieChartFragment != null)
                pieChartFragment.switchChartType(type, net);
        }
    };

    private RecyclerView listView;
    private TextView dateDisplay;
    /**
     * An interval constant from DateRange, not a dialog position. It is replaced by
     * globalSettings.defaultTimeRange when a range is first built, and it is saved under
     * "date_pos".
     */
    private int DATE_POS = DateRange.MONTHLY;
    /**
     * When ranges are linked this may be the very object held in StaticMethods.linkedDateRange, so
     * stepping it also moves the range other fragments see. resume() replaces it with a copy once
     * linking is off.
     */
    private DateRange dateRange;
    /**
     * Callback for createDateRangeDialog, re-attached in checkDialogStates if the dialog outlives
     * this instance.
     */
    private final DateRangeDialogFragment.DateRangeResult dateRangeResult = new DateRangeDialogFragment.DateRangeResult() {
        @Override
        public void dateRangeResult(int newPos) {
            Log.d("DW", "OVERVIEW date: " + newPos);
            // A negative position means nothing was chosen, so state is left untouched.
            if (newPos < 0) return;
            // Picking an interval implies date range mode. The title is only rebuilt when the mode
            // actually changes, because setTitle toggles the arrows and label.
            if (overviewFlag != 0) {
                overviewFlag = 0;
                setTitle(getView());
            }
            // The dialog works with positions, but DateRange stores interval flags, so the chosen
            // position is mapped back before being applied.
            DATE_POS = DateRange.getIntervalFlag(newPos);
            dateRange.setIntervalType(DATE_POS, globalSettings.revertToCurrent, "overview");
            if (getActivity() instanceof TabsActivity)
                ((TabsActivity)getActivity()).setInformationChanger(0);
            setRecyclerList(true);
            updateDateDisplay();
            // Flag 0 and which = 2 make an open chart reload itself for the new range.
            checkPieChartFragmentForChangeChart(0,2);
        }
    };

    private FloatingActionButton fabInfo;
    /**
     * Null until the first setRecyclerList call creates it; later calls reuse it and swap its
     * rows.
     */
    private OverviewRecyclerAdapter overveiwAdapter;

    /**
     * Filled lazily by setGlobalSettings, which onCreate, onCreateView and onResume call before
     * anything reads theme or range settings.
     */
    private GlobalSettings globalSettings;

    public static OverviewFragment newInstance() {
        OverviewFragment fragment = new OverviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DateRange getDateRange() { return dateRange; }

    /**
     * Chooses the row builder from overviewFlag: 1 gives all-time totals, 2 gives totals up to
     * today, 0 gives the current dateRange. Any other value returns null.
     */
    public ArrayList<ListItem> createListArray() {
        switch (overviewFlag) {
            case 1:
                return createAllList(true);
            case 2:
                return createAllList(false);
            case 0:
                return createListForDateRange();
        }
        return null;
    }

    /**
     * The animator is set before the data changes so it takes effect on the update. resume's first
     * fill passes false to avoid animating the initial rows, while user actions pass true.
     */
    public void setRecyclerList(boolean changeAnimation) {
        ArrayList<ListItem> list = createListArray();
        if (changeAnimation)
            listView.setItemAnimator(new DefaultItemAnimator());
        else
            listView.setItemAnimator(null);
        if (overveiwAdapter == null) {
            overveiwAdapter = new OverviewRecyclerAdapter(list);
            listView.setAdapter(overveiwAdapter);
        } else
            overveiwAdapter.updateItems(list);
    }

    /**
     * With over true the all-time totals are queried. With over false today's date is formatted as
     * yyyy-MM-dd and passed to the same queries.
     */
    public ArrayList<ListItem> createAllList(boolean over) {
        MoneyDbAdapter dbHelper = MoneyDbAdapter.getInstance(getActivity());
        Cursor cursorEx;
        Cursor cursorIn;
        if (!dbHelper.isOpen())dbHelper.open();
        if (!over) {
            SimpleDateFormat dateFormat  = new SimpleDateFormat();
            dateFormat.applyPattern("yyyy-MM-dd");
            Calendar currentDay = Calendar.getInstance();
            cursorEx = dbHelper.computeTotalExpenses(dateFormat.format(currentDay.getTime()));
            cursorIn = dbHelper.computeTotalIncome(dateFormat.format(currentDay.getTime()));
        } else {
            cursorEx = dbHelper.computeTotalExpenses();
            cursorIn = dbHelper.computeTotalIncome();
        }
        // Only column 0 of each cursor is read, and each cursor is closed right after its value is
        // read.
        double totalExpenses = cursorEx.getDouble(0);
        double totalIncome = cursorIn.getDouble(0);
        cursorEx.close();
        cursorIn.close();
        // Example: income 100 and expenses 150 give net -50, which is shown red because isGreen
        // needs net >= 0; net 0 stays green.
        double netIncome = totalIncome - totalExpenses;


        ListItem netItem = new ListItem();
        ListItem incomeItem = new ListItem();
        ListItem expenseItem = new ListItem();

        netItem.setValeus(getString(R.string.net), StaticMethods.currencyFormat.format(netIncome),
                (netIncome >= 0));
        expenseItem.setValeus(getString(R.string.overview_expense),
                StaticMethods.currencyFormat.format(totalExpenses),false);
        incomeItem.setValeus(getString(R.string.overview_income),
                StaticMethods.currencyFormat.format(totalIncome), true);
        ArrayList<ListItem>temp = new ArrayList<>();
        // Rows always come out in the order net, expense, income.
        temp.add(netItem); temp.add(expenseItem); temp.add(incomeItem);
        return temp;
    }

    /**
     * Same three rows as createAllList, but the totals are limited to dateRange's start and end
     * strings. The two trailing arguments are passed as empty strings.
     */
    public ArrayList<ListItem> createListForDateRange() {
        MoneyDbAdapter dbHelper = MoneyDbAdapter.getInstance(getActivity());
        if (!dbHelper.isOpen()) dbHelper.open();

        Cursor cursorEx = dbHelper.computeTotalExpensesForDateRange(dateRange.getStartDateforDBString(),
                dateRange.getEndDateforDBString(), "", "");
        double totalExpenses = cursorEx.getDouble(0);
        cursorEx.close();
        Cursor cursorIn = dbHelper.computeTotalIncomeForDateRange(dateRange.getStartDateforDBString(),
                dateRange.getEndDateforDBString(), "", "");
        double totalIncome = cursorIn.getDouble(0);
        cursorIn.close();
        double netIncome = totalIncome - totalExpenses;

        ListItem netItem = new ListItem();
        ListItem incomeItem = new ListItem();
        ListItem expenseItem = new ListItem();

        netItem.setValeus(getString(R.string.net),
                StaticMethods.currencyFormat.format(netIncome),
                (netIncome >= 0));
        expenseItem.setValeus(getString(R.string.overview_expense),
                StaticMethods.currencyFormat.format(totalExpenses),false);
        incomeItem.setValeus(getString(R.string.overview_income),
                StaticMethods.currencyFormat.format(totalIncome), true);
        ArrayList<ListItem>temp = new ArrayList<>();
        temp.add(netItem); temp.add(expenseItem); temp.add(incomeItem);
        return temp;
    }

    /**
     * Modes 1 and 2 share the overall label and hide both arrows. Every other mode shows the
     * arrows and the range text. The view argument is only used to find the arrows; the label
     * itself is the dateDisplay field set in onViewCreated.
     */
    public void setTitle(View v) {
        Log.d("DW", "Set Title.");
        View back = v.findViewById(R.id.expense_left_arrow);
        View ahead = v.findViewById(R.id.expense_right_arrow);
        switch (overviewFlag) {
            case 1:
            case 2:
                dateDisplay.setText(getResources().getString(R.string.overall));
                back.setVisibility(View.GONE);
                ahead.setVisibility(View.GONE);
                break;
            default:
                back.setVisibility(View.VISIBLE);
                ahead.setVisibility(View.VISIBLE);
                updateDateDisplay();
                break;
        }
    }

    public void showHelp() {
        showHelp(getActivity(), "Overview shows you your overall expenses, incomes, and net income." +
                "\n\n** VIEWING TRANSACTIONS **" +
                "\nTo view your your expense transactions, scroll to the Expense Tab.  Here you can view " +
                "your summary list by Transaction Type or by Date.  Each will give you a transaction count " +
                "for either each Transaction Type or Date.  Clicking on one of these will give you " +
                "a detailed list of all the transactions that are under either that Transaction Type or Date." +
                "\nThe Recurring Tab shows all transactions that have been entered and will show when they will " +
                "automatically be added again.  The summary list will show you how many transactions recur for " +
                "a specific Date Range.  Clicking on one of these will give a detailed list of all recurring " +
                "transactions for that Date Range." +
                "\nThe Budget Tab shows a list of all of you budgets.  The summary list will show each date range " +
                "and how much money you have spent on each budget.  Clicking on a Date Range will show you a " +
                "detailed list for all Budgets you have made for that specific date range." +
                "\n\n** FILTER OVERVIEW LIST **" +
                "\nYou can view the overview list by your overall transactions, or by transactions per date range.  " +
                "To switch between these options, tap the filter icon at the top of the app.  If the icon is " +
                "not present in the top bar, select MENU -> Filter." +
                "\n\nWhen viewing by date range, you can get back to the current date easily by selecting " +
                "MENU -> Current Date.  You can also switch the type of date range by selecting MENU -> " +
                "Change Date Range." +
                "\n\n** MORE HELP **" +
                "\nThere are more Help screens throughout the app.  For instance, when you scroll to " +
                "either the Expenses Tab or Budget Tab and select Help. A different Help dialog will present itself.");
    }

    /**
     * Opens with the current interval preselected by converting DATE_POS to a dialog position. The
     * tag is what checkDialogStates later searches for.
     */
    public void createDateRangeDialog() {
        DateRangeDialogFragment dFragment = DateRangeDialogFragment.newInstance(
                getString(R.string.change_time_intervals), false,
                DateRange.getIntervalPosition(DATE_POS),true);
        dFragment.setCancelable(true);
        dFragment.setDateRangeResult(dateRangeResult);
        dFragment.show(getFragmentManager(), "DIALOG_DATE_RANGE_OVERVIEW");
    }

    /**
     * The array order here fixes the row indices that filterDialogResult maps to modes. The tag
     * lets checkDialogStates re-attach the callback.
     */
    public void createFilterDialog() {
        String[] array = new String[3];
        array[0] = getString(R.string.overall);
        array[1] = getString(R.string.overall_up_to_today);
        array[2] = getString(R.string.by_date_range);
        FragmentManager fm = getFragmentManager();
        ListDialogFragment dialog = ListDialogFragment
                .newInstance(getString(R.string.overview_filter) + ":", array, -1L, null,
                        true);
        dialog.setListDialogResult(filterDialogResult);
        dialog.setCancelable(true);
        dialog.show(fm, "FILTER_DIALOG_OVERVIEW");
    }

    /**
     * Guarded because dateDisplay is null until onViewCreated has run.
     */
    public void updateDateDisplay() {
        if (dateDisplay != null) {
            dateDisplay.setText(dateRange.displayShorterDateRange());
            // A TextView set to marquee ellipsize only scrolls long text while it is selected.
            dateDisplay.setSelected(true);
        }
    }

    /**
     * Posting delays the first title and list fill until after resume. onDestroy removes every
     * pending message on this handler so the runnable cannot run after the fragment is gone.
     */
    private final Handler listSetter = new Handler();
    private final Runnable startSetList = new Runnable() {
        @Override
        public void run() {
            setTitle(getView());
            setRecyclerList(false);
            // Runs after the list is filled so the inherited stack handling sees the updated view.
            showCorrectFragmentFromStack(false);
        }
    };

    /*** Lifecycle Functions ***/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DW", "Overview. On Create View.");
        // Settings are loaded before inflating because the header colour depends on
        // themeSelection.
        setGlobalSettings();
        // Without a container there is nothing to attach to, so no view is created. Later view
        // lookups then find nothing.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.overview_material, container, false);

        View headerBackground = v.findViewById(R.id.overview_header);
        if (globalSettings.themeSelection != 1)
            headerBackground.setBackgroundColor(getResources().getColor(R.color.cyan_900));
        else
            headerBackground.setBackgroundColor(getResources().getColor(R.color.cyan_50));
        setHeader(v);
        setArrowListeners(v);
        setFabButton(v);
        return v;
    }

    private void setFabButton(View v) {
        fabInfo = (FloatingActionButton)v.findViewById(R.id.fab_info_button);
        // Starts hidden; option 2 shows it when the chart opens and backPressed hides it again.
        fabInfo.hide();
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePieChartLegend();
            }
        });
    }

    private void setHeader(View v) {
        headerHolder = new HeaderHolder(v, R.id.list_header_total, R.id.list_header_name);
        headerHolder.setHeaderVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DW", "OVerview on view created.");

        dateDisplay = (TextView)view.findViewById(R.id.header_title);
        listView = (RecyclerView)view.findViewById(R.id.overview_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        // An animator is present by default; setRecyclerList later swaps it for null or a new one
        // on every refresh.
        listView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DW", "Overview. On Create.");
        setGlobalSettings();
        // The preference defaults to true, so a fresh start shows overall totals. Only modes 1 and
        // 0 can come from here; mode 2 is reached only through the filter dialog or restored
        // state.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("overviewDefaultOverall", true))
            overviewFlag = 1;
        else
            overviewFlag = 0;

    }

    /**
     * Runs once per instance. Inside TabsActivity the activity's shared GlobalSettings object is
     * used, so changes are seen by the other tabs; any other host gets its own instance.
     */
    public void setGlobalSettings() {
        if (globalSettings == null) {
            if (getActivity() instanceof TabsActivity)
                globalSettings = ((TabsActivity)getActivity()).getGlobalSettings();
            else
                globalSettings = new GlobalSettings(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("DW", "Overview. On Activity Create.");
        // Rebuilds the range from the calendars and interval saved in onSaveInstanceState. Revert
        // is passed as false so the saved period is kept rather than reset.
        if (savedInstanceState != null) {
            DATE_POS = savedInstanceState.getInt("date_pos");
            dateRange = new DateRange(getActivity(),
                    (Calendar)savedInstanceState.getSerializable("date_start"),
                    (Calendar) savedInstanceState.getSerializable("date_end"),
                    DATE_POS, DateRange.getCalendarDay(globalSettings.defaultDayOfWeek));
            dateRange.setIntervalType(DATE_POS, false, "overview");
            overviewFlag = savedInstanceState.getInt("flag");
        }
        setHasOptionsMenu(true);
        if (getActivity() instanceof TabsActivity)
            ((TabsActivity)getActivity()).updateWeakReference(this, 0);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("date_pos", DATE_POS);
        // The range can be null if state is saved before resume has built one, so only the
        // interval and mode are written in that case.
        if (dateRange != null) {
            outState.putSerializable("date_start", dateRange.getStartCalendarDate());
            outState.putSerializable("date_end", dateRange.getEndCalendarDate());
        }
        outState.putInt("flag", overviewFlag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listSetter != null && startSetList != null)
            listSetter.removeCallbacksAndMessages(null);
        Log.d("DW", "destroying overview fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DW", "on pause overview.");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("DW", "Overview on create options menu.");
        // The Up arrow reflects whether a chart is open when the menu is built.
        showUpEnabled(!fragmentStack.isEmpty());
        // Item ids used across the menu code: 0 filter, 15 change interval, 2 chart, 16 switch
        // chart, 1 back to this date, 4 settings, 3 help.
        MenuItem fltr = menu.add(0, 0, 0, R.string.filter)
                .setIcon(R.drawable.ic_filter_list_white_24dp);
        MenuItemCompat.setShowAsAction(fltr, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem change = menu.add(0, 15, 0, R.string.change_time_intervals)
                .setIcon(R.drawable.ic_today_white_24dp);
        MenuItemCompat.setShowAsAction(change, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem chart = menu.add(0, 2, 0, R.string.chart)
                .setIcon(R.drawable.ic_insert_chart_white_24dp);
        MenuItemCompat.setShowAsAction(chart, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 16, 0, getString(R.string.chart_switch));

        menu.add(0, 1, 0, R.string.back_to_this_date);
        menu.add(0, 4, 0, R.string.setting);
        menu.add(0, 3, 0, R.string.help);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back to this date is disabled only in mode 1; it stays enabled in modes 2 and 0.
        if (overviewFlag == 1)
            menu.findItem(1).setEnabled(false);
        else
            menu.findItem(1).setEnabled(true);

        // With the chart open, the chart and filter items are hidden and switch chart is shown
        // instead; with no chart, the reverse.
        if (!fragmentStack.isEmpty()) {
            menu.findItem(2).setVisible(false);
            menu.findItem(16).setVisible(true);
            menu.findItem(0).setVisible(false);
        } else {
            menu.findItem(2).setVisible(true);
            menu.findItem(16).setVisible(false);
            menu.findItem(0).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 0:
                createFilterDialog();
                return true;
            case android.R.id.home:
                backPressed();
                return true;
            case 1:
                // Decides the chart's direction before resetting. If today is after the current
                // range's end, the reset moves forward (which = 1); otherwise it moves back (which
                // = 0). The overview mode itself is not changed.
                Calendar currentDate = Calendar.getInstance();
                int flag = currentDate.after(dateRange.getEndCalendarDate()) ? 1 : 0;
                dateRange.setInitialDateRange("Over options");
                checkPieChartFragmentForChangeChart(0,flag);
                updateDateDisplay();
                setRecyclerList(true);
                return true;
            case 2: {
                //check if the pie chart is already up
                if (fragmentStack.contains(2))
                    return true;
                // The chart receives the range, its interval type, the overview mode and type 0.
                // Type 0 is the value switchResult uses for expenses, matching the header text set
                // below.
                Bundle bundle = new Bundle();
                Calendar c = dateRange.getStartCalendarDate();
                bundle.putInt("month", c.get(Calendar.MONTH));
                bundle.putInt("year", c.get(Calendar.YEAR));
                bundle.putSerializable("date_start", dateRange.getStartCalendarDate());
                bundle.putSerializable("date_end", dateRange.getEndCalendarDate());
                bundle.putInt("i_flag", dateRange.getIntervalType());
                bundle.putInt("t_type", 0);
                bundle.putInt("flag", overviewFlag);
                bundle.putInt("pager_id", 0);
                showUpEnabled(true);
                fabInfo.show(true);
                showShadowFragment(R.id.container_shadow);
                PieChartFragment.showPieChartFragment(getChildFragmentManager(), R.id.listview_root, bundle);
                headerHolder.setHeaderVisibility(View.VISIBLE);
                headerHolder.updateHeaderText("", getString(R.string.expense));
                fragmentStack.add(2);
                // Rebuilding the menu makes onPrepareOptionsMenu swap chart and filter for switch
                // chart now that 2 is on the stack.
                getActivity().supportInvalidateOptionsMenu();
                return true;
            }
            case 3:
                showHelp();
                return true;
            case 4:
                startActivityForResult(new Intent(getActivity(),
                        SettingsFragmentHolder.class), 12345);
                return true;
            case 15:
                createDateRangeDialog();
                return true;
            case 16:
                showSwitchChartDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSwitchChartDialog() {
        // Row order must stay in step with the indices handled by switchResult.
        String[] strings = {"Income", "Expenses", "Net Income"};
        ListDialogFragment pie = ListDialogFragment.newInstance("Switch Chart", strings, -1L,
                null, true);
        pie.setListDialogResult(switchResult);
        pie.show(getChildFragmentManager(), "change_category");
    }

    /**
     * Bound to the floating button, which is only shown while the chart is open. Nothing happens
     * if no chart fragment is found.
     */
    public void togglePieChartLegend() {
        Log.d("DW", "Toggle That Bitch");
        PieChartFragment pieChartFragment = (PieChartFragment)getChildFragmentManager().findFragmentByTag("pie_chart_tag");
        if (pieChartFragment != null) {
            pieChartFragment.toggleLegend();
        }
    }

    /*** class specific methods ***/

    public boolean backPressed() {
        // Closing the chart clears the whole stack, not just one entry, and restores the header,
        // button, Up arrow, title and menu. It returns true so the caller treats back as handled.
        if (fragmentStack.contains(2)) {
            headerHolder.updateHeaderText("", "");
            removeShadowFragment(R.id.container_shadow);
            PieChartFragment.removePieChartFragment(getChildFragmentManager());
            fragmentStack.clear();
            fabInfo.hide(true);
            showUpEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
            getActivity().supportInvalidateOptionsMenu();
            return true;
        } else if (fragmentStack.size() == 0) {
            if (getActivity() instanceof HiddenTabHolder)
                exitActivity();
            return false;
        }
        return false;
    }

    /**
     * A dialog that the FragmentManager restores is a new instance without the callback set
     * earlier, so each dialog still showing is found by its tag and given this fragment's callback
     * again.
     */
    public void checkDialogStates() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            DateRangeDialogFragment dFragment = (DateRangeDialogFragment)manager.findFragmentByTag("DIALOG_DATE_RANGE_OVERVIEW");
            if (dFragment != null) {
                Log.d("DW", "DATE FOUND OVERVIEW.");
                dFragment.setDateRangeResult(dateRangeResult);
            }
            ListDialogFragment theOpenDialog = (ListDialogFragment)manager.findFragmentByTag("FILTER_DIALOG_OVERVIEW");
            if (theOpenDialog != null)
                theOpenDialog.setListDialogResult(filterDialogResult);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("DW", "OVERVIEW: user visibility hint list fragment " + isVisibleToUser);
        // The activity check matters because the hint can arrive before the fragment is attached.
        // The action bar is reset to the plain app title without Up whenever this tab becomes
        // visible.
        if (isVisibleToUser && getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(null);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /*** Resume Functions ***/
    @Override
    public void onResume() {
        super.onResume();
        Log.d("resume", "on resume...overview fragment.");
        // Settings are re-read on each resume so changes made elsewhere, for example in the
        // settings screen opened by item 4, take effect.
        if (globalSettings != null)
            globalSettings.updateGlobalSettings(getActivity());
        else
            setGlobalSettings();
        resume();
        checkDialogStates();
    }

    /**
     * Resume function for the fragment.
     */
    public void resume() {
        Log.d("DW", "On resume : Overview : Function");
        // In linked mode the shared range wins and DATE_POS is synced from it. If no shared range
        // exists yet, this fragment creates or publishes one.
        if (globalSettings.isLinked) {
            Log.d("DW", "overview checking linked is linked.");
            if (StaticMethods.linkedDateRange != null) {
                Log.d("DW", "setting to linked.");
                dateRange = StaticMethods.linkedDateRange;
                DATE_POS = dateRange.getIntervalType();
            } else {
                initializeLinkedDateRange();
                Log.d("DW", "new linked.");
            }
            updateDateDisplay();
        } else {
            Log.d("DW", "overview checking linked is no no no linked.");
            if (dateRange == null) {
                initializeDateRange();
            } else {
                // When linking has just been turned off but this fragment still holds the shared
                // object, it is replaced by a separate copy so that later arrow steps no longer
                // move other fragments' range.
                if (dateRange.equals(StaticMethods.linkedDateRange)) {
                    dateRange = new DateRange(getActivity(), dateRange.getStartCalendarDate(),
                            dateRange.getEndCalendarDate(), dateRange.getIntervalType(),
                            globalSettings.defaultDayOfWeek);
                }
            }
        }
        // Applied in both branches after the range is chosen, so display settings match the
        // current preferences.
        dateRange.updateDisplaySettings(globalSettings);
        // The flag is cleared here once it has been read. Only MONTHLY is recomputed, with
        // revert set to true.
        if (globalSettings.dayOffsetChanged) {
            globalSettings.dayOffsetChanged = false;
            if (dateRange.getIntervalType() == DateRange.MONTHLY) {
                Log.d("DW", "offset changed && Monthly.");
                dateRange.setIntervalType(dateRange.getIntervalType(), true, "overview");
            }
        }
        // The delay comes from TabsActivity for slot 0; any other host uses 50 ms.
        if (getActivity() instanceof TabsActivity)
            listSetter.postDelayed(startSetList, (((TabsActivity)getActivity()).getDelayTime(0)));
        else
            listSetter.postDelayed(startSetList, 50);
    }

    /**
     * Under HiddenTabHolder the Up arrow is always shown, whatever the argument. Otherwise it
     * changes only while this tab is visible, so an off-screen tab does not change the action bar
     * shown for another tab.
     */
    public void showUpEnabled(boolean enable) {
        if (getActivity() instanceof HiddenTabHolder)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else {
            if (getUserVisibleHint())
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }

    /**
     * If this fragment has no range, a new one with the default week start becomes both the shared
     * range and its own. Otherwise its current range is published as the shared one.
     */
    public void initializeLinkedDateRange() {
        if (dateRange == null) {
            StaticMethods.linkedDateRange = new DateRange(getActivity(), DateRange.getCalendarDay(globalSettings.defaultDayOfWeek));
            DATE_POS = globalSettings.defaultTimeRange;
            dateRange = StaticMethods.linkedDateRange;
        } else {
            StaticMethods.linkedDateRange = dateRange;
        }
    }

    /**
     * Builds a private range with the default week start and default interval. It calls
     * setIntervalType with revert true, so the range is set to the current period for that
     * interval.
     */
    public void initializeDateRange() {
        Log.d("DW", "Overview initialize date range.");
        dateRange = new DateRange(getActivity(), DateRange.getCalendarDay(globalSettings.defaultDayOfWeek));
        DATE_POS = globalSettings.defaultTimeRange;
        dateRange.updateDisplaySettings(globalSettings);
        dateRange.setIntervalType(DATE_POS, true, "overview");

    }

    /*** Override Inherited Methods ***/
    @Override
    public void decreaseDateArrowClicked() {
        dateRange.adjustDateRange(-1);
        updateDateDisplay();
        setRecyclerList(true);
        if (getActivity() instanceof TabsActivity)
            ((TabsActivity)getActivity()).setInformationChanger(0);
        checkPieChartFragmentForChangeChart(0,0);
    }

    @Override
    public void increaseDateArrowClicked() {
        // Steps one interval forward, then refreshes the label, the list and any open chart (which
        // 1).
        dateRange.adjustDateRange(1);
        updateDateDisplay();
        setRecyclerList(true);
        if (getActivity() instanceof TabsActivity)
            ((TabsActivity)getActivity()).setInformationChanger(0);
        // Flag 0 is used because the arrows are only visible in date range mode.
        checkPieChartFragmentForChangeChart(0,1);
    }

    /**
     * The flag is always set first. which then selects the chart handler: 0 steps back, 1 steps
     * forward, 2 reloads for the range. Any other value only sets the flag. Nothing happens
     * without an open chart.
     */
    public void checkPieChartFragmentForChangeChart(int flag, int which) {
        PieChartFragment pieChartFragment = (PieChartFragment) getChildFragmentManager()
                .findFragmentByTag("pie_chart_tag");
        if (pieChartFragment != null) {
            pieChartFragment.setFlag(flag);
            switch (which) {
                case 0:
                    pieChartFragment.decreaseDateArrowClicked(dateRange);
                    break;
                case 1:
                    pieChartFragment.increaseDateArrowClicked(dateRange);
                    break;
                case 2:
                    pieChartFragment.switchChartForDateRange(dateRange);
                    break;
            }
        }
    }

    /**
     * These inherited hooks are left empty. The only view this fragment stacks is the chart, which
     * is opened through menu item 2 rather than showPieChartFragment.
     */
    @Override
    public void removeTransactionFragment() {   }

    @Override
    public void removeAddFragment() {    }

    @Override
    public void showAddTransactionFromBackStack() {  }

    @Override
    public void showTransactionFragment(boolean show) { }

    @Override
    public void onEmptyStack() { }

    @Override
    public void showPieChartFragment(boolean show)   {   }
}
