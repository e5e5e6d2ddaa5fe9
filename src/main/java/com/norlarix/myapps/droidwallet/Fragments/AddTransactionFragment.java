/*
 * Builds and runs an add/edit form for one expense or income entry, with an optional recurring
 * rule. Arguments read at creation pick the entry kind ("flag": 0 is expense, other values income)
 * and the save mode ("add"), and may carry an existing Transaction. onCreateView wires the views,
 * fills them from that transaction or from a fresh one, and keeps the shared `transaction` object
 * updated as the user picks a category and a date. saveTransaction writes through MoneyDbAdapter
 * and then reports to the hosting activity, which must implement AddTransactionSaveInterface. The
 * recurring checkbox, the date-range dialog and `dateRangeInterval` together decide whether a
 * recurring record is created as well.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.Classes.AddTransactionSpinnerAdapter;
import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.Classes.TransactionType;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.NextDateHelper;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.dialogs.DatePickerFragment;
import com.norlarix.myapps.droidwallet.dialogs.DateRangeDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.norlarix.myapps.droidwallet.helpers.TransactionDateHelper;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment for the add/edit transaction screen; the hosting activity receives save results through
 * AddTransactionSaveInterface.
 */
public class AddTransactionFragment extends Fragment{

    /**
     * Callback the hosting activity must implement; each branch of saveTransaction that gets past
     * input checking casts getActivity() to it, so any other host throws ClassCastException on
     * save.
     */
    public interface AddTransactionSaveInterface{
        void onSave(boolean isRecurring);
    }

    private TextView header;
    private AppCompatTextView save,dateRange;
    private MaterialEditText mDateDisplay,mAmount,mComment;
    private AppCompatCheckBox mCheckBox;
    private ScrollView mScrollView;
    private LinearLayout mRecurringInfoLayout;
    private ArrayAdapter<TransactionType> spinnerAdapter;
    private AppCompatSpinner transactionSpinner;
    private TextView recurringFirstDate,recurringNextDate,recurringNote;
    private View colorView;
    
    private TransactionDateHelper dateHelper;
    /**
     * transactionTypeFlag: 0 selects expense tables and strings, any other value income.
     * addTransactionFlag: 0 and 3 insert a new entry, 1 edits one, 2 edits a recurring rule, and
     * other values only notify the host.
     */
    private int transactionTypeFlag,addTransactionFlag;
    /**
     * Marker for "no colour shown yet"; setSpinnerResult replaces it with the first category
     * colour so that first transition starts and ends on the same colour.
     */
    private int mCurrentBg = -1;
    private Transaction transaction;
    /**
     * Recurring interval flag from DateRange, or -1 when none is chosen; isRecurring needs it to
     * be at least 0 as well as the checkbox to be ticked.
     */
    private int dateRangeInterval = -1;


    /**
     * Packs the two flags and, when given, the transaction into the arguments bundle under the
     * keys read back by getVariablesFromArgumentsBundle.
     */
    public static AddTransactionFragment newInstance(int transactionTypeFlag,int addTransactionFlag,Transaction transaction){
        AddTransactionFragment addFragment = new AddTransactionFragment();
        Bundle args = new Bundle();
        args.putInt("flag", transactionTypeFlag);
        args.putInt("add", addTransactionFlag);
        if(transaction != null)
            args.putParcelable("trans", transaction);
        addFragment.setArguments(args);
        return addFragment;
    }
    
    /**
     * The order matters: the flags must be read before the spinner queries types for
     * transactionTypeFlag, dateHelper must exist before populateFields formats a date, and
     * mCheckBox and header must be found before the recurring listener and sub-header use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_transaction_material,null);
        getVariablesFromArgumentsBundle();
        setViews(view);
        initializeLocalParameters();
        populateFields();
        setRecurringListener(view);
        setSubHeader(view);

        return view;
    }
    
    /**
     * For modes 1 and 2 the title becomes the edit text and the recurring checkbox is hidden, so
     * an edit cannot turn on a new recurring rule. Mode 2 also hides the recurring section and
     * uses the recurring sub-titles; every other mode uses the single expense or income sub-title.
     */
    private void setSubHeader(View view){
        TextView subHeader = (TextView)view.findViewById(R.id.add_tran_sub_title);
        if (addTransactionFlag == 1 || addTransactionFlag == 2){
            header.setText(getString(R.string.edit_transaction));
            mCheckBox.setVisibility(View.GONE);
        }
        if (addTransactionFlag == 2){
            View recurringRoot = view.findViewById(R.id.recurring_root);
            if (recurringRoot != null) {
                recurringRoot.setVisibility(View.INVISIBLE);
            }
            if (transactionTypeFlag == 0){
                subHeader.setText(getString(R.string.recur_expense));
            }else{
                subHeader.setText(getString(R.string.recur_income));
            }
        }else{
            if (transactionTypeFlag == 0){
                subHeader.setText(getString(R.string.single_expense));
            }else{
                subHeader.setText(getString(R.string.income));
            }

        }
    }

    /**
     * Builds the date source that both the date field and the recurring dates read from.
     */
    public void initializeLocalParameters() {
        dateHelper = new TransactionDateHelper(null);
    }

    /**
     * Without arguments both flags keep their default of 0, meaning a new expense, and
     * `transaction` stays null until populateFields creates one.
     */
    public void getVariablesFromArgumentsBundle(){
        Bundle args = getArguments();
        if(args != null) {
            transactionTypeFlag = args.getInt("flag");
            addTransactionFlag = args.getInt("add");
            if(args.containsKey("trans")) {
                transaction = args.getParcelable("trans");
            }
        }
    }

    public int getAddFragmentFlag(){
        return addTransactionFlag;
    }

    /**
     * Copies the text fields into the shared transaction without saving it. Text that does not
     * parse keeps the previous amount, although amountString still holds the new text. Needs
     * populateFields to have run so that `transaction` is not null.
     */
    public Transaction getCurrentTransaction(){
        transaction.amountString = mAmount.getText().toString();
        try {
            transaction.amount = Double.parseDouble(transaction.amountString);
        }catch (Exception e){}
        transaction.comment = mComment.getText().toString();
        return transaction;
    }

    /**
     * Checks the amount first and stops with a toast if it is empty or not a number, so nothing is
     * written and the host is not called. For example, "12,50" fails Double.parseDouble and is
     * rejected, while "12.50" is stored as 12.5.
     */
    public void saveTransaction(){

        if(mAmount.getText().toString().equals("")){
            Toast.makeText(getActivity(), "Please make sure to enter the transaction AMOUNT!", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            transaction.amount = Double.parseDouble(mAmount.getText().toString());
        }catch (NumberFormatException e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "Please make sure transaction amount is an actual number.", Toast.LENGTH_LONG).show();
            return;
        }
        transaction.comment = mComment.getText().toString();
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(getActivity());
        if (!db.isOpen())
            db.open();

        // Picks the database write from addTransactionFlag; each branch ends by telling the host
        // whether a recurring rule is active.
        switch(addTransactionFlag){

            // A new row is inserted and its id is stored back on the transaction.
            // checkRecurringState runs after the insert, so a ticked checkbox with a chosen
            // interval adds a recurring rule on top of this single entry.
            case 0:
            case 3:
                if (transactionTypeFlag == 0) {
                    transaction.transactionId = db.createExpense(transaction.amount, transaction.categoryId, transaction.dateForDatabase, transaction.comment);
                } else {
                    transaction.transactionId = db.createIncome(transaction.amount, transaction.categoryId, transaction.dateForDatabase, transaction.comment);
                }

                checkRecurringState();
                SettingsFragment.checkAutoExport(getActivity(), getActivity());

                Toast.makeText(getActivity(), "Added Transaction:\n" +
                                db.getTypeName(transaction.categoryId, transaction.transactionFlag) + "\n" +
                                StaticMethods.currencyFormat.format(transaction.amount) + "\n" +
                                transaction.comment,
                        Toast.LENGTH_LONG).show();

                ((AddTransactionSaveInterface) getActivity()).onSave(isRecurring());

            break;
            // Updates the existing row by transactionId with the current amount, category, date
            // and comment, then runs the same recurring check, auto-export and toast as an insert.
            case 1:
                    Log.d("DW", "EDIT ID:  " + transaction.transactionId + " " + transaction.amount + " " +
                        transaction.categoryId + " " + transaction.dateForDatabase + " " + transaction.comment);

                    if (transactionTypeFlag == 0) {
                        db.updateExpense(transaction.transactionId, transaction.amount, transaction.categoryId, transaction.dateForDatabase, transaction.comment);
                    } else {
                        db.updateIncome(transaction.transactionId, transaction.amount, transaction.categoryId, transaction.dateForDatabase, transaction.comment);
                    }

                    checkRecurringState();
                    SettingsFragment.checkAutoExport(getActivity(), getActivity());

                    Toast.makeText(getActivity(), "Edited Transaction:\n" +
                                    db.getTypeName(transaction.categoryId, transaction.transactionFlag) + "\n" +
                                    StaticMethods.currencyFormat.format(transaction.amount) + "\n" +
                                    transaction.comment,
                            Toast.LENGTH_LONG).show();

                    ((AddTransactionSaveInterface) getActivity()).onSave(isRecurring());

                break;
            // A recurring-rule edit writes only comment, amount and date; a changed category is
            // not passed to updateRecurringTran.
            case 2:
                db.updateRecurringTran(transaction.transactionId, transaction.comment, transaction.amount, transaction.dateForDatabase);
                ((AddTransactionSaveInterface) getActivity()).onSave(isRecurring());
                break;
            // Unknown modes write nothing and only notify the host.
            default:
                    ((AddTransactionSaveInterface) getActivity()).onSave(isRecurring());
                break;
        }
    }

    /**
     * With no incoming transaction, a new one is made for the current kind and gets dateHelper's
     * date. Otherwise the spinner, amount, comment and date are filled from it.
     */
    public void populateFields(){
        if (transaction == null) {
            transaction = new Transaction(transactionTypeFlag);
            updateDateDisplay();
        }else {
            // Linear search for the spinner row whose type id matches the stored category; if none
            // matches, the selection is left unchanged.
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                Log.d("DW", "Searching: " + spinnerAdapter.getItem(i).id + " " + transaction.categoryId);
                if (spinnerAdapter.getItem(i).id == transaction.categoryId) {
                    transactionSpinner.setSelection(i);
                    break;
                }
            }
            // Writes the double's text form into the field, so 10 appears as "10.0" and 12.5 as
            // "12.5".
            mAmount.setText("" + transaction.amount);
            mComment.setText(transaction.comment);
            // Edit mode always takes the stored date. Other modes take it only when a display date
            // exists, and otherwise fall back to dateHelper's date. dateHelper is reseeded from
            // the database form so that the picker and the recurring dates start from the stored
            // day.
            if (addTransactionFlag == 1) {
                mDateDisplay.setText(transaction.dateToDisplay);
                dateHelper.setMDatesFromStringDate(transaction.dateForDatabase);
            } else {
                if (!transaction.dateToDisplay.equals("")) {
                    mDateDisplay.setText(transaction.dateToDisplay);
                    dateHelper.setMDatesFromStringDate(transaction.dateForDatabase);
                } else {
                    updateDateDisplay();
                }
            }

        }
    }

    /**
     * Finds the screen's views and attaches the save and calculator handlers. It also calls
     * setCheckBoxListener and setEditTexts, so the checkbox, spinner, date and amount fields are
     * all bound here.
     */
    public void setViews(View v){
        mScrollView = (ScrollView)v.findViewById(R.id.add_tran_scroll_view);
        mRecurringInfoLayout = (LinearLayout)v.findViewById(R.id.recurring_info_layout);
        save = (AppCompatTextView)v.findViewById(R.id.save_button);
        dateRange = (AppCompatTextView)v.findViewById(R.id.add_recurring_change_range);
        header = (TextView)v.findViewById(R.id.add_tran_title);

        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                saveTransaction();
            }
        });

        colorView = v.findViewById(R.id.type_color);
        
        dateRange.setVisibility(View.GONE); //hide this button for now.  Should show on "checkedchanged" listener
        mRecurringInfoLayout.setVisibility(View.GONE);
        setCheckBoxListener(v);
        setEditTexts(v);
        
        View calculator = v.findViewById(R.id.add_tran_calculator);
        // Hides the keyboard and opens the shared calculator with the current amount, or with
        // "0.0" when the field is empty; the result comes back through setAmountText.
        calculator.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //hide the keyboard
                String amount = mAmount.getText().toString();
                StaticMethods.hideSoftKeyBoard(getActivity());
                StaticMethods.showCalculatorFragment(amount.equals("") ? "0.0" : amount, getActivity().getSupportFragmentManager());
            }
        });
    }

    /**
     * Ticking shows the recurring section and immediately asks for an interval. Unticking hides it
     * and clears the interval, so isRecurring turns false.
     */
    public void setCheckBoxListener(View v){

        mCheckBox = (AppCompatCheckBox)v.findViewById(R.id.recurring_check_box);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){

                    mRecurringInfoLayout.setVisibility(View.VISIBLE);
                    dateRange.setVisibility(View.VISIBLE);
                    // The scroll waits 300 ms so the newly shown recurring section is laid out
                    // before scrolling to the bottom.
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 300);

                    createDateRangeDialog();
                    //show the date range dialog
                }else{
                    mRecurringInfoLayout.setVisibility(View.GONE);
                    dateRange.setVisibility(View.GONE);
                    // Clearing the interval before setCheckboxResult makes that call uncheck the
                    // box; the box is already unchecked here, so the listener is not fired again.
                    dateRangeInterval = -1;
                    setCheckboxResult();
                }
            }

        });
    }

    /**
     * Rebuilds the spinner from the database, for example after the type list has changed. Because
     * it reruns setEditTexts, the date, amount and comment fields are looked up and bound again
     * too.
     */
    public void updateSpinner(){
        setEditTexts(getView());
    }

    /**
     * Builds the category spinner from the types stored for the current kind and binds the date,
     * amount and comment fields.
     */
    public void setEditTexts(View v){

        //populate transaction type spinner
        transactionSpinner = (AppCompatSpinner)v.findViewById(R.id.transaction_type_spinner);
        spinnerAdapter = new AddTransactionSpinnerAdapter(getActivity(),android.R.layout.simple_spinner_item,getTransactionTypeNames());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transactionSpinner.setAdapter(spinnerAdapter);

        transactionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                // Each selection writes the type id into the shared transaction and fades the
                // colour strip to that type's colour. This relies on populateFields having created
                // the transaction.
                TransactionType currentType = (TransactionType) parent.getItemAtPosition(position);
                transaction.categoryId = currentType.id;
                setSpinnerResult(currentType.color);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        mDateDisplay = (MaterialEditText)v.findViewById(R.id.transaction_date);
        // Opens the date picker on finger release and returns true, so the field does not handle
        // that touch itself.
        mDateDisplay.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    createDatePickerDialog();
                    return true;
                }
                return false;
            }
        });


        mDateDisplay.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        mAmount = (MaterialEditText)v.findViewById(R.id.transaction_edit_amount);
        mComment = (MaterialEditText)v.findViewById(R.id.transaction_edit_comment);
    }

    /**
     * Receives the calculator result; 7 is shown as "7.0".
     */
    public void setAmountText(double val){
        mAmount.setText(Double.toString(val));
    }



    /**
     * Fades colorView from the last shown colour to the new one over 250 ms, then records the new
     * colour as the starting point for the next change.
     */
    public void setSpinnerResult(int color) {

        // Opaque white is also -1 as an ARGB int, so a stored white is treated like "nothing shown
        // yet" and the next fade starts from the new colour.
        if (mCurrentBg == -1)
            mCurrentBg = color;

        ColorDrawable[] colors = new ColorDrawable[]{
                new ColorDrawable(mCurrentBg),
                new ColorDrawable(color)};

        TransitionDrawable trans = new TransitionDrawable(colors);
        colorView.setBackgroundDrawable(trans);
        colorView.setDrawingCacheEnabled(true);
        colorView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        trans.startTransition(250);
        mCurrentBg = color;

    }

    /**
     * Reads each row's name, colour and _id from getAllTypes for the current kind, in cursor
     * order. A null cursor gives an empty list.
     */
    public List<TransactionType> getTransactionTypeNames(){
        List<TransactionType> transactionList = new ArrayList<TransactionType>();
        Cursor mCursor = null;
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(getActivity());

        if (!db.isOpen())
            db.open();

        mCursor = db.getAllTypes(transactionTypeFlag);

        if (mCursor != null) {
            mCursor.moveToFirst();
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and the list stays empty.
            while (mCursor.isAfterLast() == false) {
                TransactionType t = new TransactionType();
                t.name = mCursor.getString(mCursor.getColumnIndex("t_name"));
                t.color = mCursor.getInt(mCursor.getColumnIndex("color_id"));
                t.id = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
                transactionList.add(t);
                mCursor.moveToNext();
            }
            mCursor.close();
        }
        return transactionList;
    }

    /**
     * Finds the recurring date labels and the note, and defers the checkbox sync until after the
     * view is attached.
     */
    public void setRecurringListener(View v){

        recurringFirstDate = (TextView)v.findViewById(R.id.recurring_date);
        recurringNextDate = (TextView)v.findViewById(R.id.recurring_nextdate);
        recurringNote = (TextView)v.findViewById(R.id.note);

        // post runs once onCreateView has returned, so getView() is no longer null and
        // setCheckboxResult can set the recurring title or untick the box when no interval is set.
        mCheckBox.post(new Runnable(){
            @Override
            public void run() {
                setCheckboxResult();
                mCheckBox.setChecked(mCheckBox.isChecked());
                if(mCheckBox.isChecked()){
                    mRecurringInfoLayout.setVisibility(View.VISIBLE);
                    try {
                        // The next date is shown only once an interval exists. BI_MONTHLY is the
                        // only interval that shows the note.
                        if (dateRangeInterval >= 0)
                            updateNextDateForRecurring();
                        if (dateRangeInterval == DateRange.BI_MONTHLY)
                            setNoteVisibility(View.VISIBLE);
                        else
                            setNoteVisibility(View.GONE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else{
                    if (mRecurringInfoLayout != null)
                        mRecurringInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        dateRange.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                createDateRangeDialog();
            }
        });
    }

    /**
     * Opens the interval dialog with the current interval's list position preselected; the choice
     * comes back through dateRangeResult.
     */
    public void createDateRangeDialog(){
        DateRangeDialogFragment alertDialog = DateRangeDialogFragment.newInstance(getString(R.string.select_date_range),false,
                DateRange.getIntervalPosition(dateRangeInterval), true);

        alertDialog.setDateRangeResult(dateRangeResult);
        alertDialog.setCancelable(true);
        alertDialog.show(getFragmentManager(),"date_range");
    }

    /**
     * Turns the chosen list position into an interval flag, shows the note only for BI_MONTHLY,
     * updates the title, and fills in the first and next dates.
     */
    private DateRangeDialogFragment.DateRangeResult dateRangeResult = new DateRangeDialogFragment.DateRangeResult(){
        @Override
        public void dateRangeResult(int position) {
            if (position < 0) { //negative position means no interval was chosen
                dateRangeInterval = -1;
                setCheckboxResult();
                return;
            }
            dateRangeInterval = DateRange.getIntervalFlag(position);
            if (dateRangeInterval == DateRange.BI_MONTHLY){
                setNoteVisibility(View.VISIBLE);
            }else{
                setNoteVisibility(View.GONE);
            }
            setCheckboxResult();
            try {
                updateNextDateForRecurring();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * Shows the start date from dateHelper in the StaticMethods display format, and the next
     * occurrence in the user's preferred format, which defaults to "MM/dd/yyyy". Throws
     * ParseException when dateHelper's date does not match StaticMethods.inDate.
     */
    public void updateNextDateForRecurring() throws ParseException {
        mRecurringInfoLayout.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        String mDefaultDateFormat = prefs.getString("defaultDateDisplay", "MM/dd/yyyy");
        NextDateHelper mNextDateHelper = new NextDateHelper(dateRangeInterval, dateHelper.getmDate(), mDefaultDateFormat);
        recurringFirstDate.setText(StaticMethods.outDate.format(StaticMethods.inDate.parse(dateHelper.getmDate())));
        recurringNextDate.setText(mNextDateHelper.setAndGetNextDateForDisplay());
    }

    public void setNoteVisibility(int visibility){
        recurringNote.setVisibility(visibility);

    }

    /**
     * Only when isRecurring holds, stores a rule with the current interval, dateHelper's date as
     * the first date, and the next date computed in "yyyy-MM-dd" form for the database. Comment,
     * amount, category and kind come from the transaction.
     */
    public void checkRecurringState(){
        Log.d("DW", "checking recurring state");
        if (isRecurring()){
            MoneyDbAdapter db = MoneyDbAdapter.getInstance(getActivity());
            if (!db.isOpen())
                db.open();

            Log.d("DW", "it is recurring");

            //get the next recurring date
            NextDateHelper mNextDateHelper = new NextDateHelper(dateRangeInterval, dateHelper.getmDate(), "yyyy-MM-dd");
            String nextDate = mNextDateHelper.setAndGetNextDateForDatabase();

            //finally, create the recurring transaction
            db.createRecurringTransaction(dateRangeInterval, dateHelper.getmDate(), nextDate, transaction.comment,
                    transaction.amount, transaction.categoryId, transactionTypeFlag);

        }

    }

    /**
     * With an interval set and the view present, the title becomes the recurring label plus the
     * interval's name, looked up from the time_intervals array by list position. With no interval,
     * the box is unticked whether or not the view exists.
     */
    public void setCheckboxResult(){
        if (getView() != null) {
            TextView titleText = (TextView) getView().findViewById(R.id.recurring_title);
            String dateRangeIntervals[] = getResources().getStringArray(R.array.time_intervals);
            if (dateRangeInterval >= 0) {
                titleText.setText(getActivity().getResources().getString(R.string.recurring) + " - " + dateRangeIntervals[DateRange.getIntervalPosition(dateRangeInterval)]);
            }else{
                mCheckBox.setChecked(false);
            }
        } else {
            if (dateRangeInterval < 0)
                mCheckBox.setChecked(false);
        }
    }

    /**
     * Copies dateHelper's database date onto the transaction, then reformats it for display.
     */
    public void updateDateDisplay(){
        try {
            // The database date is assigned before parsing, so on a ParseException the transaction
            // keeps the new database date while the field still shows the old one.
            transaction.dateForDatabase = dateHelper.getmDate();
            transaction.dateToDisplay = StaticMethods.outDate.format(StaticMethods.inDate.parse(dateHelper.getmDate()));

            Log.d("DW", transaction.dateForDatabase + "  " + transaction.dateToDisplay);
            mDateDisplay.setText(transaction.dateToDisplay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if a picker is already showing, so repeated touches do not stack dialogs.
     * The picker opens on dateHelper's year, month and day.
     */
    public void createDatePickerDialog(){
        if (getActivity().getSupportFragmentManager().findFragmentByTag("date_picker") != null){
            return;
        }
        DatePickerFragment mDatePicker = DatePickerFragment.newInstance(dateHelper.getmYear(),dateHelper.getmMonth(),dateHelper.getmDay());
        mDatePicker.setDatePickerDone(dateDoneListener);
        mDatePicker.show(getActivity().getSupportFragmentManager(),"date_picker");
    }

    /**
     * Applies a picked date to dateHelper, refreshes the date field and, when recurring, the
     * next-date label.
     */
    public DatePickerFragment.DatePickerDone dateDoneListener = new DatePickerFragment.DatePickerDone(){
        @Override
        public void DateSetFunction(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
            //check to make sure the date is not before today if this is a recurring edit.

            Log.d("DW","Date Done on set.");

            // daysInMonth is the number of days in the chosen month (monthOfYear is zero-based as in
            // Calendar). For example, February 2023 gives 28, so a picked day 30 is clamped to 28.
            GregorianCalendar mTempCal = new GregorianCalendar(year,monthOfYear,1);
            int daysInMonth = mTempCal.getActualMaximum(Calendar.DAY_OF_MONTH);

            // When editing a recurring rule, RecurringListFragment.isNextDateValid returns 1 or 2
            // to reject the date; the toast explains why and dateHelper keeps its previous date.
            if (addTransactionFlag == 2){
                int dateStage = RecurringListFragment.isNextDateValid(year,monthOfYear,dayOfMonth);
                if (dateStage == 1) {
                    Log.d("DW","ONE");
                    Toast.makeText(getActivity(), getResources().getString(R.string.err_new_date_before_today), Toast.LENGTH_LONG).show();
                    return;
                }else if (dateStage == 2){
                    Log.d("DW","TWO");
                    Toast.makeText(getActivity(), getResources().getString(R.string.err_compare_date_failed), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // A valid day is used as picked. Otherwise the last day of that month is used and a
            // toast says so.
            if ( dayOfMonth <= daysInMonth) {
                Log.d("DW", "Set date: " + year + " " + monthOfYear + " " + dayOfMonth);
                dateHelper.setmDates(year, monthOfYear, dayOfMonth);
            }else{
                //out of range, so just set the day to the last day of this month
                Toast.makeText(getActivity(), "Date selected is out of Range.  Last day of the month is selected.", Toast.LENGTH_LONG).show();
                dateHelper.setmDates(year,monthOfYear,daysInMonth);
            }
            updateDateDisplay();
            if (isRecurring()) {
                try {
                    updateNextDateForRecurring();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * True only when the checkbox exists, is ticked and an interval of at least 0 is set. A ticked
     * box whose interval dialog was dismissed still counts as not recurring.
     */
    public boolean isRecurring(){
        if(mCheckBox != null && mCheckBox.isChecked()){
            if (dateRangeInterval >= 0) {
                Log.d("DW", "isRecurring == true");
                return true;
            }
        }
        return false;
    }
}
