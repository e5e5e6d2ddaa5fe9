/*
 * Draws a pie chart of money amounts read through MoneyDbAdapter for the current DateRange, with a
 * legend list in a drawer beside it. Two modes share the amounts, names and colors lists: a
 * per-type chart built from getTranTypesForPie rows, and a two-slice chart that sets total expense
 * against total income. onActivityCreated reads saved state, arguments and preferences, and
 * onResume posts pieSetter, which fills the lists, builds a new GraphicalView, puts it into the
 * chart container and fills the legend. Date changes, chart switches and text-size changes all go
 * through launchOutAnimation or startChartProcess, which clear and refill the shared lists before
 * a new chart view replaces the old one. Static helpers add or remove the fragment under one fixed
 * tag.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentManager;

import com.norlarix.myapps.droidwallet.BaseFragment;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.dialogs.ListDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.TextChangerDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartFragment extends BaseFragment {

    /**
     * Shared database adapter taken in onActivityCreated and reopened in onResume when closed;
     * every chart and legend query goes through it.
     */
    private MoneyDbAdapter db;
    /**
     * Pie label text size, read from the "chart_text_size" preference with a default of 16 and
     * replaced by the text-size dialog result.
     */
    private int LABEL_TEXT_SIZE;

    private GlobalSettings globalSettings;
    /**
     * In compare mode FLAG picks the totals to query: 0 uses the date range, 2 uses today's date,
     * and any other value uses the unfiltered totals. It is also passed to getTranTypesForPie and
     * decides whether menu items 1 and 15 are enabled.
     */
    private int FLAG = 1;
    /**
     * Direction that setList hands to launchOutAnimation; the date callers set it to 0, 1 or 2
     * just before calling setList.
     */
    private int FADE = 0;
    /**
     * True selects the expense-versus-income chart; startChartProcess, the legend builders, the
     * legend total and the action bar title all branch on it.
     */
    private boolean isComparedChart = false;
    /**
     * T_FLAG is passed to the type queries and to the name and colour lookups; fragmentPosition
     * comes from the "pager_id" argument or saved state and picks the legend colour scheme.
     */
    private int T_FLAG = 0, fragmentPosition = 0;
    /**
     * Parallel lists: entry i of amounts, names and colors describes one slice, so the three must
     * keep the same length. startChartProcess clears all three before each rebuild.
     */
    private ArrayList<Double> amounts = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Renderer and series are rebuilt by createPieChart on every rebuild, and mChartView is a new
     * view each time, so it has to be added to chart again afterwards.
     */
    private DefaultRenderer mRenderer;
    private CategorySeries mSeries;
    private GraphicalView mChartView;
    /**
     * Transaction legend adapter and its cursor, kept in fields so onStop can detach and close the
     * cursor.
     */
    private SimpleCursorAdapter mAdapter;
    private Cursor mCursorDrawer;
    /**
     * Reused by the legend view binder to format each type's share of the total.
     */
    private DecimalFormat df = new DecimalFormat();
    private ListView drawer_lv;
    private LinearLayout drawer;
    private View emptyView;
    private RelativeLayout chart;
    private DateRange dateRange;
    /**
     * Only saved to and restored from instance state here.
     */
    private int DATE_POS = DateRange.MONTHLY;
    private static final AccelerateDecelerateInterpolator legendInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * ANIMATION_DURATION is the length of the entry slides and fades, and also the delay before
     * launchOutAnimation rebuilds the chart; the quick duration is used by toggleLegend.
     */
    private final int ANIMATION_DURATION = 300, ANIMATION_DURATION_OUT_QUICK = 250;
    /**
     * Exit animation length; it is zero until onResume or launchInAnimation sets it to
     * ANIMATION_DURATION.
     */
    private int ANIMATION_DURATION_OUT;
    /**
     * Horizontal offset in pixels that parks the legend drawer off to the left.
     */
    private float OFF_SCREEN_DISTANCE = 500f;
    /**
     * Chart slide distance in pixels, set from the display width by initializeScreenWidth.
     */
    private int SCREEN_WIDTH;
    private static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Arguments set here are read in onActivityCreated ("pager_id", "t_type", "flag") only when
     * there is no saved instance state.
     */
    public static PieChartFragment newInstance(Bundle b) {
        PieChartFragment pieChartFragment = new PieChartFragment();
        pieChartFragment.setArguments(b);
        return pieChartFragment;
    }

    /**
     * Text-size dialog callback: commit writes the size to default preferences synchronously, then
     * the chart is rebuilt at once with no exit or entry animation.
     */
    private TextChangerDialogFragment.TextChangeResult textChangerResult =
            new TextChangerDialogFragment.TextChangeResult() {
                @Override
                public void onTextSizeChange(int size) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putInt("chart_text_size", size)
                            .commit();
                    LABEL_TEXT_SIZE = size;
                    // startChartProcess creates a fresh mChartView, so the old view is removed and
                    // the new one added before repainting; the legend is not rebuilt here.
                    startChartProcess();

                    chart.removeAllViews();
                    chart.addView(mChartView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    mChartView.repaint();
                }
            };

    /**
     * Choice 0 selects the transaction chart and 1 the compare chart; any other choice keeps the
     * current mode but still runs the fade and rebuild.
     */
    private ListDialogFragment.ListDialogResult switchResult = new ListDialogFragment.ListDialogResult() {
        @Override
        public void listDialogResult(int choice, Bundle b) {
            switch (choice) {
                case 0:
                    isComparedChart = false;
                    break;
                case 1:
                    isComparedChart = true;
                    break;
            }

            // Direction 2 fades the chart out; the rebuild and fade-in run after the delay inside
            // launchOutAnimation. An open legend slides out and back in alongside it.
            launchOutAnimation(2);
            if (isDrawerOpen())
                LaunchOutLegend(false, 300);
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        // setViews must run before setupDrawer, because setupDrawer turns on drawing caches for
        // chart, which setViews looks up.
        View view = layoutInflater.inflate(R.layout.chartview_material_no_title, viewGroup, false);

        globalSettings = new GlobalSettings(getActivity());
        setViews(view);
        setupDrawer(view);

        return view;
    }

    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        super.onCreate(savedInstance);
        globalSettings = new GlobalSettings(getActivity());

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isDrawerOpened = false;

        LABEL_TEXT_SIZE = mPrefs.getInt("chart_text_size", 16);
        // Any stored value other than "0" selects the compare chart, so "1" gives true and the
        // default "0" gives false.
        isComparedChart = isSharedPreferenceComparedChart(mPrefs.getString("pref_pie_default_chart", "0"));

        db = MoneyDbAdapter.getInstance(getActivity());
        if (!db.isOpen())
            db.open();

        Bundle b = getArguments();
        // Saved state takes priority over arguments. With neither, FLAG stays 1 and T_FLAG 0; with
        // arguments but no "flag" key, Bundle.getInt returns 0, so FLAG becomes 0.
        if (savedInstance != null) {
            DATE_POS = savedInstance.getInt("date_pos");
            T_FLAG = savedInstance.getInt("t_type", 0);
            FLAG = savedInstance.getInt("flag");
            isDrawerOpened = savedInstance.getBoolean("drawer_open");
            isComparedChart = savedInstance.getBoolean("isCompared", false);
            fragmentPosition = savedInstance.getInt("fragment_position", 0);
        } else if (b != null) {
            fragmentPosition = b.getInt("pager_id", 0);

            T_FLAG = b.getInt("t_type", 0);
            FLAG = b.getInt("flag");

        }

        // The parent fragment is tried as ExpenseListFragment and then as OverviewFragment. A
        // failed cast is caught and printed, so dateRange keeps the range from whichever cast
        // succeeded, or stays null when neither does.
        try {
            dateRange = ((ExpenseListFragment)getParentFragment()).getDateRange();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dateRange = ((OverviewFragment)getParentFragment()).getDateRange();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The legend opens when the preference asks for it or it was open before the state was
        // saved. Otherwise it is hidden and parked OFF_SCREEN_DISTANCE to the left, so a later
        // launchInLegend slides it in from there.
        if (mPrefs.getBoolean("pref_pie_legend_shown", false) || isDrawerOpened) {
            drawer.setVisibility(View.VISIBLE);
            launchInLegend(false, ANIMATION_DURATION);
        } else {
            drawer.setVisibility(View.GONE);
            ViewHelper.setTranslationX(drawer, -OFF_SCREEN_DISTANCE);
        }
        // SCREEN_WIDTH has to be set before the first launchOutAnimation or launchInAnimation,
        // which use it as the slide distance.
        initializeScreenWidth();

        setDrawerColors();
    }

    /**
     * The new value takes effect only at the next rebuild.
     */
    public void setFlag(int flag) {
        this.FLAG = flag;
    }

    /**
     * fragmentPosition 0, 1 and 2 give cyan, red and green dividers, with a faded list tint when
     * themeSelection is 1 and the snack background otherwise. Any other position keeps the
     * layout's colours, but the divider height is still set to 2.
     */
    private void setDrawerColors() {
        View divider = getView().findViewById(R.id.view_below_title);
        switch (fragmentPosition) {
            case 0:
                drawer_lv.setBackgroundResource((globalSettings.themeSelection == 1 ? R.color.cyan_50_faded : R.color.sb_snack_background_faded));
                divider.setBackgroundResource(R.color.cyan_50);
                drawer_lv.setDivider(new ColorDrawable(getResources().getColor(R.color.cyan_50)));
                break;
            case 1:
                drawer_lv.setBackgroundResource((globalSettings.themeSelection == 1 ? R.color.red_50_faded : R.color.sb_snack_background_faded));
                divider.setBackgroundResource(R.color.red_50);
                drawer_lv.setDivider(new ColorDrawable(getResources().getColor(R.color.red_50)));
                break;
            case 2:
                drawer_lv.setBackgroundResource((globalSettings.themeSelection == 1 ? R.color.green_50_faded : R.color.sb_snack_background_faded));
                divider.setBackgroundResource(R.color.green_50);
                drawer_lv.setDivider(new ColorDrawable(getResources().getColor(R.color.green_50)));
                break;
        }
        drawer_lv.setDividerHeight(2);
    }

    public void setViews(View v) {
        chart = (RelativeLayout) v.findViewById(R.id.chartview);
        emptyView = v.findViewById(R.id.empty);
        // The empty view starts 350 px higher; StaticMethods.checkToShowEmptyView is then called
        // with a count on each rebuild.
        ViewHelper.setTranslationY(emptyView, -350);
    }


    public boolean isSharedPreferenceComparedChart(String pref) {
        return !pref.equals("0");
    }

    /**
     * Relies on the compare layout, expense at index 0 and income at index 1. Expense 0 and income
     * 0 gives true; expense 0 and income 50 gives false; an empty list gives true without reading
     * any entry.
     */
    public boolean isComparedChartEmpty() {
        return amounts.size() <= 0 || (amounts.get(0) == 0 && amounts.get(1) == 0);
    }

    public boolean isDrawerOpen() {
        // Visibility alone decides this; the drawer's translation is not checked.
        return drawer.getVisibility() == View.VISIBLE;
    }

    public void setupDrawer(View v) {
        drawer = (LinearLayout) v.findViewById(R.id.drawer);
        drawer_lv = (ListView) v.findViewById(R.id.legend_lv);
        drawer.setAnimationCacheEnabled(true);
        drawer.setDrawingCacheEnabled(true);
        drawer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        drawer.setAlwaysDrawnWithCacheEnabled(true);
        chart.setDrawingCacheEnabled(true);
        chart.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        chart.setAlwaysDrawnWithCacheEnabled(true);
    }

    /**
     * Both branches end in createPieChart, which makes a new mChartView; callers must then attach
     * it to chart and repaint it.
     */
    public void startChartProcess() {
        amounts.clear();
        names.clear();
        colors.clear();
        if (isComparedChart)
            setupCompareChart();
        else
            setupTransactionsChart();
    }

    public void setupTransactionsChart() {

        // One slice per returned row. Name and colour are looked up per row from the "t_type" id
        // and T_FLAG, so each row costs two more database calls. An empty cursor skips the loop,
        // shows the empty view and yields a chart with no slices.
        Cursor mCursor = db.getTranTypesForPie(dateRange.getStartDateforDBString(),
                dateRange.getEndDateforDBString(),
                T_FLAG,
                FLAG);
        mCursor.moveToFirst();
        StaticMethods.checkToShowEmptyView(emptyView, mCursor.getCount());

        while (!mCursor.isAfterLast()) {
            amounts.add(mCursor.getDouble(mCursor.getColumnIndexOrThrow(
                    "t_amount")));
            names.add(db.getTypeName(mCursor.getLong(mCursor.getColumnIndexOrThrow(
                    "t_type")), T_FLAG));
            colors.add(db.getTypeColor(mCursor.getLong(mCursor.getColumnIndexOrThrow(
                    "t_type")), T_FLAG));
            mCursor.moveToNext();
        }

        createPieChart("Transactions");
        mCursor.close();

    }

    public void setupCompareChart() {
        Cursor expenseCursor;
        Cursor incomeCursor;

        // Each cursor is read as a single row with the total in column 0.
        if (FLAG == 0) {
            expenseCursor = db.computeTotalExpensesForDateRange(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), "", "");
            incomeCursor = db.computeTotalIncomeForDateRange(dateRange.getStartDateforDBString(), dateRange.getEndDateforDBString(), "", "");
        } else if (FLAG == 2) {
            // Today's date is formatted with the yyyy-MM-dd pattern before it goes to the per-day
            // total queries.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            expenseCursor = db.computeTotalExpenses(sdf.format(cal.getTime()));
            incomeCursor = db.computeTotalIncome(sdf.format(cal.getTime()));
        } else {
            expenseCursor = db.computeTotalExpenses();
            incomeCursor = db.computeTotalIncome();
        }

        expenseCursor.moveToFirst();
        incomeCursor.moveToFirst();

        // Expense goes in first and income second; getLegendAmount and the compared legend read
        // them by these positions.
        getCompareChartInfo(expenseCursor.getDouble(0), incomeCursor.getDouble(0));

        StaticMethods.checkToShowEmptyView(emptyView, (!isComparedChartEmpty() ? 1 : 0));

        // When both totals are zero the lists are emptied, so the chart draws no slices and the
        // compared legend, seeing an empty list, adds no rows.
        if (isComparedChartEmpty()) {
            StaticMethods.checkToShowEmptyView(emptyView, 0);
            amounts.clear();
            names.clear();
            colors.clear();
        } else {
            StaticMethods.checkToShowEmptyView(emptyView, 1);
        }

        createPieChart("Compared Transactions");

        expenseCursor.close();
        incomeCursor.close();
    }

    /**
     * Appends exactly two slices in fixed order: expense in red, then income in green.
     */
    public void getCompareChartInfo(double expense, double income) {
        amounts.add(expense);
        names.add(getResources().getString(R.string.expense));
        colors.add(Color.RED);

        amounts.add(income);
        names.add(getResources().getString(R.string.income));
        colors.add(Color.GREEN);
    }

    private void createPieChart(String tag) {
        // The renderer is built first with one series renderer per slice; the legend is turned off
        // because the drawer list takes its place, and label colour follows the theme.
        buildCategoryRenderer(amounts.size());
        mRenderer.setLabelsTextSize(LABEL_TEXT_SIZE);
        mRenderer.setShowLegend(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setClickEnabled(true);
        if (globalSettings.themeSelection == 1)
            mRenderer.setLabelsColor(getResources().getColor(R.color.card_primary_text_white));
        else mRenderer.setLabelsColor(getResources().getColor(R.color.card_primary_text_black));

        buildCategoryDataset(tag);
        // Each call creates a new chart view; the previous one is not reused.
        mChartView = ChartFactory.getPieChartView(getActivity(), mSeries, mRenderer);

    }

    protected void buildCategoryDataset(String title) {
        // The title is the tag passed in, "Transactions" or "Compared Transactions".
        mSeries = new CategorySeries(title);
        for (int i = 0; i < amounts.size(); i++) {
            mSeries.add(names.get(i), amounts.get(i));
        }
    }

    /**
     * Adds one SimpleSeriesRenderer per slice in list order, so colour i paints slice i; size must
     * not exceed colors.size().
     */
    protected void buildCategoryRenderer(int size) {
        mRenderer = new DefaultRenderer();
        float[] hsvVal = new float[3];

        for (int i = 0; i < size; i++) {
            Color.colorToHSV(colors.get(i), hsvVal);
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colors.get(i));
            mRenderer.addSeriesRenderer(r);
        }
    }

    /**
     * Compare mode returns income minus expense, so expense 120 and income 200 give 80.
     * Transaction mode returns the sum, so 10 and 25.5 give 35.5. Empty lists give 0.0.
     */
    public double getLegendAmount() {
        double amount = 0.0;
        if (isComparedChart) {
            if (amounts.size() > 0)
                amount = amounts.get(1) - amounts.get(0);
        } else {
            for (Double d : amounts) {
                amount += d;
            }
        }

        return amount;
    }

    public String getLegendTitle() {
        if (isComparedChart) return getResources().getString(R.string.net);
        return getResources().getString(R.string.total);
    }

    public void setLegendDrawerTitle() {
        TextView title = (TextView) getView().findViewById(R.id.legend_title);

        // The title shows the label and the formatted amount on two lines. Only compare mode
        // recolours it, green for a net of zero or more and red below zero; transaction mode
        // leaves its colour unchanged.
        title.setText(getLegendTitle() + ":\n" + StaticMethods.currencyFormat.format(getLegendAmount()));
        if (isComparedChart) {
            if (getLegendAmount() >= 0.0)
                title.setTextColor(Color.GREEN);
            else title.setTextColor(Color.RED);
        }
    }

    /**
     * Reads the lists, so it must run after startChartProcess has filled them for the current
     * mode.
     */
    public void createCustomLegendDrawer() {
        setLegendDrawerTitle();

        if (isComparedChart)
            createCustomLegendDrawerCompared();
        else
            createCustomLegendDrawerTransactions();
    }

    /**
     * Builds the two rows from list positions 0 and 1, or hands the adapter an empty list when
     * both totals are zero.
     */
    public void createCustomLegendDrawerCompared() {

        LegendComparedItem expense = new LegendComparedItem();
        LegendComparedItem income = new LegendComparedItem();
        Log.d("DW", "creating custom legend");

        List<LegendComparedItem> objects = new ArrayList<>();
        if (!isComparedChartEmpty()) {
            expense.setName(names.get(0));
            expense.setAmount(amounts.get(0));
            expense.setColor(colors.get(0));

            income.setName(names.get(1));
            income.setAmount(amounts.get(1));
            income.setColor(colors.get(1));

            objects.add(expense);
            objects.add(income);
        }

        ComparedLegendAdapter adapter = new ComparedLegendAdapter(getActivity(), R.layout.deteail_legend_material, objects);
        drawer_lv.setAdapter(adapter);

    }

    public void createCustomLegendDrawerTransactions() {
        // Runs the same query with the same arguments as setupTransactionsChart, so legend rows
        // match the chart's slices.
        mCursorDrawer = db.getTranTypesForPie(dateRange.getStartDateforDBString(),
                dateRange.getEndDateforDBString(),
                T_FLAG,
                FLAG);

        startManagingCursor(mCursorDrawer);
        // The total is taken from the slice amounts already loaded and becomes the denominator of
        // each row's share.
        final double total = getLegendAmount();

        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.deteail_legend_material, mCursorDrawer,
                new String[]{"t_name", "color_id", "t_amount"},
                new int[]{R.id.bl_type, R.id.item_bg, R.id.bl_total},
                0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                // The amount column shows currency text and then the row's share of the total. The
                // pattern's percent sign makes DecimalFormat multiply by 100, so 25 out of 100
                // prints as %25.00.
                if (i == cursor.getColumnIndexOrThrow("t_amount")) {
                    TextView tv = (TextView) view;
                    tv.setText(StaticMethods.currencyFormat.format(cursor.getDouble(i)) + "\n");
                    df.applyPattern("%#.00");
                    tv.append(df.format(cursor.getDouble(i) / total));
                    return true;
                } else if (i == cursor.getColumnIndexOrThrow("color_id")) {
                    view.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(cursor.getInt(i)));
                    return true;
                }
                return false;
            }
        });
        drawer_lv.setAdapter(mAdapter);
    }

    public void showTextDialog() {
        // The chosen size comes back through textChangerResult, which saves it and rebuilds the
        // chart.
        TextChangerDialogFragment dialog = TextChangerDialogFragment.newInstance(LABEL_TEXT_SIZE);
        dialog.setTextChangeResult(textChangerResult);
        dialog.show(getChildFragmentManager(), "text_changer_dialog");
    }

    public void showHelp() {
        String message = "View various Pie Charts for your expenses/income.\n\n" +
                "**Switch Chart**\n" +
                "Overview Fragment Only\n" +
                "There are two types of Charts: Transactions and Net Income.  Transaction charts will show your expenses or income and the money thats used in their categories (This is the default chart).  Net Income will compare your total expenses vs. your total income.  To switch, hit MENU -> Switch Chart.\n\n" +
                "** LEGEND **\n" +
                "Legend will show you the total amount and percentage of monthly/overall totals for each transaction type.  You can toggle the legend by clicking the legend icon at the top of the app.\n\n" +
                "** FILTER **\n" +
                "You can view Pie Charts by your overall transactions, or by transactions for a given date range. To switch between these options select MENU -> Filter.  To change date range type select MENU -> Change Date Range\n\n" +
                "When viewing by Date, you can get back to the current date easily by selecting MENU -> Current Date.";

        showHelp(getActivity(), message);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // menu items 1 and 15 are only enabled when FLAG is 0
        if (FLAG != 0) {
            menu.findItem(1).setEnabled(false);
            menu.findItem(15).setEnabled(false);
        } else {
            menu.findItem(1).setEnabled(true);
            menu.findItem(15).setEnabled(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The legend counts as closed only when GONE. Passing isOpen as keepClosed makes an open
     * legend slide out and stay hidden, and a closed legend become visible and slide in.
     */
    public void toggleLegend() {
        boolean isOpen = drawer.getVisibility() != View.GONE;
        Log.d("DW", "toggle bitch: " + isOpen);
        LaunchOutLegend(isOpen, ANIMATION_DURATION_OUT_QUICK);
    }

    /**
     * Keys match the ones onActivityCreated reads; "date_start" and "date_end" are written here
     * but not read in this class.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("date_pos", DATE_POS);
        outState.putInt("fragment_position", fragmentPosition);
        outState.putSerializable("date_start", dateRange.getStartCalendarDate());
        outState.putSerializable("date_end", dateRange.getEndCalendarDate());
        outState.putInt("flag", FLAG);
        outState.putInt("t_type", T_FLAG);
        outState.putBoolean("drawer_open", isDrawerOpen());
        outState.putBoolean("isCompared", isComparedChart);
    }

    /**
     * Sets type and mode, then fades out and rebuilds; an open legend slides out and back in.
     */
    public void switchChartType(int type, boolean isCompare) {
        T_FLAG = type;
        isComparedChart = isCompare;

        launchOutAnimation(2);
        if (isDrawerOpen()) {
            LaunchOutLegend(false, ANIMATION_DURATION);
        }
    }

    public void updateTypeText() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (isComparedChart) {
            actionBar.setTitle(getResources().getString(R.string.net));
        } else {
            actionBar.setTitle(getResources().getString(R.string.app_name));
        }
    }

    /**
     * Sets FADE to 2 so setList fades the chart rather than sliding it.
     */
    public void switchChartForDateRange(DateRange d) {
        dateRange = d;
        FADE = 2;
        setList();
    }

    /**
     * FADE 0 slides the old chart left and brings the new one in from the right.
     */
    public void decreaseDateArrowClicked(DateRange d) {
        dateRange = d;
        FADE = 0;
        setList();
    }

    /**
     * FADE 1 slides the old chart right and brings the new one in from the left.
     */
    public void increaseDateArrowClicked(DateRange d) {
        dateRange = d;
        FADE = 1;
        setList();
    }

    public void onResume() {
        super.onResume();

        // The database is reopened and settings refreshed before the delayed build, which queries
        // the database.
        if (!db.isOpen())
            db.open();
        if (globalSettings != null)
            globalSettings.updateGlobalSettings(getActivity());
        else
            globalSettings = new GlobalSettings(getActivity());

        StaticMethods.updateGlobalVariables(getActivity(), globalSettings);

        // Restores the normal exit duration, then posts the full build 50 ms later on pieHandler
        // instead of running it inside onResume.
        ANIMATION_DURATION_OUT = ANIMATION_DURATION;
        pieHandler.postDelayed(pieSetter, 50);
    }

    public void onDestroy() {

        super.onDestroy();
    }

    public void onStop() {
        Log.d("DW", "pie chart on stop");
        super.onStop();
        // The legend cursor is detached and closed; onResume posts pieSetter again, which queries
        // a fresh cursor.
        if (mAdapter != null) mAdapter.changeCursor(null);
        if (mCursorDrawer != null) mCursorDrawer.close();
    }

    public void initializeScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the activity's default display, in pixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SCREEN_WIDTH = metrics.widthPixels;
    }

    /**
     * Direction 0 starts the chart at the right edge and 1 at the left edge, both sliding to 0;
     * any other value fades alpha back to 1 without moving it.
     */
    public void launchInAnimation(int direction) {
        ANIMATION_DURATION_OUT = ANIMATION_DURATION;
        if (direction == 0) {
            ViewHelper.setTranslationX(chart, SCREEN_WIDTH);
            ViewPropertyAnimator.animate(chart)
                    .translationX(0f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(interpolator);
        } else if (direction == 1) {
            ViewHelper.setTranslationX(chart, -SCREEN_WIDTH);
            ViewPropertyAnimator.animate(chart)
                    .translationX(0f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(interpolator);
        } else {
            ViewPropertyAnimator.animate(chart)
                    .alpha(1.0f)
                    .setDuration(ANIMATION_DURATION);
        }
    }

    /**
     * direction 0 slides the chart left by the screen width, 2 fades it out, and any other
     * value slides it right. setList passes FADE here, so decreaseDateArrowClicked gives 0,
     * increaseDateArrowClicked gives 1 and switchChartForDateRange gives 2.
     */
    public void launchOutAnimation(final int direction) {
        if (direction == 0) {
            ViewPropertyAnimator.animate(chart)
                    .translationX(-SCREEN_WIDTH)
                    .setDuration(ANIMATION_DURATION_OUT)
                    .setInterpolator(interpolator);
        } else if (direction == 2) {
            ViewPropertyAnimator.animate(chart)
                    .alpha(0)
                    .setDuration(ANIMATION_DURATION_OUT)
                    .setInterpolator(interpolator);
        } else {
            ViewPropertyAnimator.animate(chart)
                    .translationX(SCREEN_WIDTH)
                    .setDuration(ANIMATION_DURATION_OUT)
                    .setInterpolator(interpolator);
        }

        // The rebuild waits ANIMATION_DURATION so the new chart view is only swapped in after the
        // exit animation has run. The same direction then picks the matching entry. After a slide
        // left (0), the new chart enters from the right edge. After a slide right (1), it enters from
        // the left. After a fade (2), it fades back in.
        chart.postDelayed(new Runnable() {
            @Override
            public void run() {
                startChartProcess();
                createCustomLegendDrawer();

                chart.removeAllViews();
                chart.addView(mChartView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mChartView.repaint();

                launchInAnimation(direction);
            }
        }, ANIMATION_DURATION);
    }

    /**
     * keepClosed true hides the drawer with GONE and leaves its translation where it is; false
     * slides it back to 0 without changing visibility.
     */
    public void launchInLegend(boolean keepClosed, final long duration) {
        if (!keepClosed) {
            ViewPropertyAnimator.animate(drawer)
                    .translationX(0)
                    .setDuration(duration)
                    .setInterpolator(legendInterpolator);
        } else drawer.setVisibility(View.GONE);
    }

    /**
     * A visible drawer slides out over duration, then after a fixed ANIMATION_DURATION delay goes
     * to launchInLegend, which slides it back or hides it according to keepClosed. A drawer that
     * is not visible is made visible and handed to launchInLegend at once.
     */
    public void LaunchOutLegend(final boolean keepClosed, final long duration) {
        if (drawer.getVisibility() == View.VISIBLE) {
            ViewPropertyAnimator.animate(drawer)
                    .translationX(-OFF_SCREEN_DISTANCE)
                    .setDuration(duration)
                    .setInterpolator(legendInterpolator);
            drawer.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   chart.setWillNotDraw(true);

                                   launchInLegend(keepClosed, duration);
                               }
                           }, ANIMATION_DURATION);
        } else {
            drawer.setVisibility(View.VISIBLE);
            launchInLegend(keepClosed, ANIMATION_DURATION);
        }
    }

    /**
     * Common path for the date callers: exit animation in the FADE direction, legend out and back
     * in if open, then the action bar title.
     */
    public void setList() {
        launchOutAnimation(FADE);
        if (isDrawerOpen())
            LaunchOutLegend(false, ANIMATION_DURATION);
        updateTypeText();
    }

    /**
     * One row of the compared legend: name, amount and colour, with an empty name and zero amount
     * until set.
     */
    public class LegendComparedItem {
        private String name = "";
        private double amount = 0.0;
        private int color;

        public String getName() {
            return name;
        }

        public double getAmount() {
            return amount;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int c) {
            color = c;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }
    }

    /**
     * Builds compared legend rows. A new row wraps the inflated layout in a LinearLayout; a
     * recycled convertView is cast back to LinearLayout.
     */
    public class ComparedLegendAdapter extends ArrayAdapter<LegendComparedItem> {
        private LayoutInflater inflater;
        int resource;

        public ComparedLegendAdapter(Context context, int resource, List<LegendComparedItem> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LegendComparedItem lci = getItem(position);
            LinearLayout view;
            if (convertView == null) {
                view = new LinearLayout(getContext());
                inflater.inflate(resource, view, true);
            } else view = (LinearLayout) convertView;

            TextView type = (TextView) view.findViewById(R.id.bl_type);
            View colorView = view.findViewById(R.id.item_bg);
            TextView total = (TextView) view.findViewById(R.id.bl_total);

            type.setText(lci.getName());
            colorView.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(lci.getColor()));
            // Shows only the amount, with no share of the total, unlike the transaction legend.
            total.setText(StaticMethods.currencyFormat.format(lci.getAmount()));

            return view;
        }
    }

    /**
     * Created with the looper of the thread that constructs the fragment; onResume posts pieSetter
     * on it.
     */
    private Handler pieHandler = new Handler();
    /**
     * Full build: fill the lists, fill the legend, then swap in the new chart view. The repaint is
     * posted to the view so it runs after the view has been attached.
     */
    private Runnable pieSetter = new Runnable() {
        @Override
        public void run() {
            startChartProcess();
            createCustomLegendDrawer();

            mChartView.setDrawingCacheEnabled(true);
            mChartView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            chart.removeAllViews();
            chart.addView(mChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mChartView.post(new Runnable() {
                @Override
                public void run() {
                    mChartView.repaint();
                }
            });
        }
    };

    /**
     * Returns early when a fragment is already registered under "pie_chart_tag", so only one is
     * ever added.
     */
    public static void showPieChartFragment(FragmentManager fm, int layoutID, Bundle b) {
        PieChartFragment fragment = (PieChartFragment) fm.findFragmentByTag("pie_chart_tag");
        if (fragment != null) return;

        fragment = PieChartFragment.newInstance(b);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                .add(layoutID, fragment, "pie_chart_tag")
                .commit();
    }

    /**
     * Does nothing when no fragment is registered under the tag; otherwise removes it with the
     * same slide animations used when adding it.
     */
    public static void removePieChartFragment(FragmentManager fm) {
        PieChartFragment fragment = (PieChartFragment) fm.findFragmentByTag("pie_chart_tag");
        if (fragment != null)
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                            R.anim.slide_in_right, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
    }
}
