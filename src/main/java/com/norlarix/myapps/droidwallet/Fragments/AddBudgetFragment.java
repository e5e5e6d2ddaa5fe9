/*
 * Shows a form for creating or editing a budget (amount, name, category and interval), with a
 * colour swatch that fades to the chosen category's colour. onCreateView wires the views, fills
 * the category spinner from the transaction types in the database and the interval spinner from a
 * string array. It then reads any Budget passed through newInstance and preselects its values, or
 * starts a fresh Budget. Spinner listeners write the chosen category and interval straight into
 * that shared Budget. The save button stores it as a new row when its id is -1 or updates the row
 * otherwise, then reports it to the host activity.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.Classes.AddTransactionSpinnerAdapter;
import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.Classes.TransactionType;
import com.norlarix.myapps.droidwallet.MoneyDbAdapter;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

public class AddBudgetFragment extends Fragment{

    /**
     * The host activity must implement this callback; saveBudget casts getActivity() to it after a
     * successful save, so a host without it throws ClassCastException.
     */
    public static interface AddBudgetFragmentInterface{
        public void onBudgetSaved(Budget b);
    }

    private MoneyDbAdapter db;
    private Budget budget;
    private MaterialEditText amount;
    private MaterialEditText name;
    private AppCompatSpinner categorySpinner;
    private AppCompatSpinner intervalSpinner;
    private ArrayAdapter<TransactionType> spinnerAdapter;
    private ArrayAdapter<String> intervalAdapter;
    private View colorView;
    /**
     * Colour currently shown in the swatch; -1 marks that none has been shown yet.
     */
    private int currentBoxColor = -1;
    private AppCompatTextView save;

    public AddBudgetFragment(){

    }

    /**
     * Factory for editing or prefilling: the Budget is stored under the "budget" key, which
     * getVariablesFromArgumentsBundle reads back when the view is created.
     */
    public static AddBudgetFragment newInstance(Budget b){
        AddBudgetFragment fragment = new AddBudgetFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("budget", b);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.add_budget_material, null);
        // Order matters: setView must run first because the spinner setup methods use the spinner
        // fields it assigns, and populateBudget needs both adapters in place to find the positions
        // to select.
        setView(v);
        setCategorySpinner();
        setIntervalSpinner();
        getVariablesFromArgumentsBundle();

        TextView title = (TextView) v.findViewById(R.id.add_budget_title);
        populateBudget(title);

        // Opened here for saveBudget; getTransactionTypeNames has already obtained and opened the
        // same adapter on its own earlier in this method.
        db = MoneyDbAdapter.getInstance(getActivity());
        if(!db.isOpen()){
            db.open();
        }

        return v;
    }

    /**
     * Leaves budget null when there are no arguments or no "budget" key; populateBudget then
     * replaces it with a new Budget.
     */
    public void getVariablesFromArgumentsBundle(){

        Bundle bundle = getArguments();
        if (bundle != null) {
            Log.d("DW", "the bundle is null." );
            if (bundle.containsKey("budget")) {
                this.budget = bundle.getParcelable("budget");
            }
        }
        if(this.budget != null)
            Log.d("DW", "Budget to edit: " + this.budget.name);
        else
            Log.d("DW", "Budget not in there for some reason.");
    }

    private void populateBudget(TextView title){
        if(this.budget != null){
            // Linear search that matches database ids, not positions; if no type matches, the
            // spinner keeps its default first selection.
            for(int i = 0; i < spinnerAdapter.getCount(); i++){
                Log.d("DW", "Searching: " + spinnerAdapter.getItem(i).id + " " + this.budget.categoryId);
                if( spinnerAdapter.getItem(i).id == this.budget.categoryId){
                   categorySpinner.setSelection(i);
                   break;
                }
            }

            // Selects the position DateRange maps the stored interval flag to. If
            // getIntervalPosition returns 2, the loop stops at i = 2; if it returns a value
            // outside 0..count-1, nothing is selected.
            for(int i = 0; i < intervalAdapter.getCount(); i++){
                if( DateRange.getIntervalPosition((int)this.budget.intervalId) == i){
                    intervalSpinner.setSelection(i);
                    break;
                }
            }
            this.amount.setText(this.budget.total + "");
            this.name.setText(this.budget.name);
            // An id of -1 marks an unsaved budget, so a prefilled but new budget keeps the add
            // title.
            if(this.budget.id != -1){
                title.setText(getString(R.string.edit_budget));
            }
        } else {
            Log.d("DW", "Add Budget Fragment: budget class object is null.");
            // From here on budget is non-null, which the spinner listeners rely on when they write
            // into it.
            this.budget = new Budget();
        }
    }

    private void setIntervalSpinner(){
        String[] intervalArray = getResources().getStringArray(R.array.time_intervals);
        intervalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, intervalArray);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);

        intervalSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Converts the spinner position back to the flag stored with the budget, the
                // inverse of the getIntervalPosition lookup used when prefilling.
                budget.intervalId = DateRange.getIntervalFlag(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        });
    }

    public void setView(View v){
        this.save = (AppCompatTextView) v.findViewById(R.id.save_button);
        this.save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                saveBudget();

            }
        });

        this.intervalSpinner = (AppCompatSpinner) v.findViewById(R.id.budget_interval_spinner);
        this.categorySpinner = (AppCompatSpinner) v.findViewById(R.id.budget_type_spinner);
        this.amount = (MaterialEditText) v.findViewById(R.id.budget_edit_amount);
        this.name = (MaterialEditText) v.findViewById(R.id.budget_edit_name);
        this.colorView = v.findViewById(R.id.type_color);
        //Calculator
        View.OnClickListener calculatorListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                String amount = AddBudgetFragment.this.amount.getText().toString();
                StaticMethods.hideSoftKeyBoard(AddBudgetFragment.this.getActivity());
                // An empty field is passed as "0.0" so the calculator always starts from a number.
                StaticMethods.showCalculatorFragment((amount.equals("")) ? "0.0" : amount, AddBudgetFragment.this.getActivity().getSupportFragmentManager());
            }
        };
        v.findViewById(R.id.add_tran_calculator).setOnClickListener(calculatorListener);
    }

    private void saveBudget(){
        if(this.budget == null){
            ((AddBudgetFragmentInterface)this.getParentFragment()).onBudgetSaved(budget);

            return;
        }


        boolean saved = false;
        // Both fields must be filled. The check is on the raw text, so whitespace-only input
        // passes here and then fails the number parse below.
        if(amount.getText().toString().equals("")
                || name.getText().toString().equals("") ){
                Toast.makeText(getActivity(), "Enter both the Amount and Name",Toast.LENGTH_LONG).show();
        } else {

            try {
                // A parse failure, such as "12,5" or "abc", jumps to the catch before the name or
                // the database is touched; "12.50" becomes 12.5.
                budget.total = Double.parseDouble(amount.getText().toString());
                budget.name = name.getText().toString();

                Log.d("DW", "Budget info: " + budget.id + " " + budget.categoryId + " " + budget.intervalId);
                // -1 means the budget has no row yet, so createBudget inserts one; otherwise the
                // existing row with budget.id is updated.
                if(budget.id == -1){
                    long result = db.createBudget(budget.total, budget.name, budget.categoryId, (int) budget.intervalId);
                    Log.d("DW", "Created Budget: " + result);
                } else {
                    db.updateBudget(budget.id, budget.total, budget.name, budget.categoryId, (int) budget.intervalId);
                }
                // Runs only after the database write completed, since a parse exception skips it.
                SettingsFragment.checkAutoExport(getActivity(), getActivity());
                saved = true;
            }
            catch(NumberFormatException e){
                Toast.makeText(getActivity(), "Amount is not a number, enter a valid amount", Toast.LENGTH_LONG)
                        .show();
                saved = false;
            }

            if(saved){
                ((AddBudgetFragmentInterface)getActivity()).onBudgetSaved(budget);
            }
        }
    }


    public void setCategorySpinner(){
        spinnerAdapter = new AddTransactionSpinnerAdapter( getActivity(),
                android.R.layout.simple_spinner_item, getTransactionTypeNames());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        categorySpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                TransactionType transactionType = (TransactionType)parent.getItemAtPosition(position);
               // The stored category is the type's database id, not the spinner position, which is
               // what populateBudget matches on.
               budget.categoryId = transactionType.id; // DATABASE ID
               setSpinnerResult(transactionType.color);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        });
    }

    public List<TransactionType> getTransactionTypeNames(){
        List<TransactionType> typeList = new ArrayList<>();

        MoneyDbAdapter db = MoneyDbAdapter.getInstance(getActivity());
        if(!db.isOpen()){
            db.open();
        }
        // Each row supplies the t_name, color_id and _id columns. On an empty cursor, moveToFirst
        // leaves it after the last row, so the loop never runs and an empty list is returned.
        Cursor cursor = db.getAllTypes(0);
        if(cursor != null){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                TransactionType type = new TransactionType();
                type.name = cursor.getString(cursor.getColumnIndex("t_name"));
                type.color = cursor.getInt(cursor.getColumnIndex("color_id"));
                type.id = cursor.getLong(cursor.getColumnIndex("_id"));
                typeList.add(type);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return typeList;
    }

    public void setAmountText(double amount){
        // Double.toString writes 12.5 as "12.5", which the save path parses back unchanged.
        this.amount.setText(Double.toString(amount));
    }

    public void setSpinnerResult(int color){
        // On the first call there is no previous colour, so the transition runs from the new
        // colour to itself and the swatch simply appears. Later calls fade from the previous
        // colour to the new one over 250 ms, for example red to blue.
        if(currentBoxColor == -1){
            currentBoxColor = color;
        }
        ColorDrawable colorDrawable = new ColorDrawable(currentBoxColor);
        ColorDrawable newDrawable = new ColorDrawable(color);

        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{colorDrawable, newDrawable});
        this.colorView.setBackgroundDrawable( transitionDrawable );
        this.colorView.setDrawingCacheEnabled(true);
        this.colorView.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH );
        transitionDrawable.startTransition(250);
        currentBoxColor = color;
    }

    public Budget getCurrentBudget(){
        // Copies the current field text into budget without saving it. An unparseable or empty
        // amount is ignored and the previous total is kept.
        this.budget.name  = name.getText().toString();
        try {
            budget.total = Double.parseDouble(amount.getText().toString());
        } catch(Exception e){

        }
        return this.budget;
    }
}
