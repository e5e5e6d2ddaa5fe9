package com.norlarix.myapps.droidwallet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A plain calculator shown over the add forms (StaticMethods.showCalculatorFragment). It starts
 * from the form's amount; an operator waits for the next number and is applied left to right.
 * Done hands the result to the form through StaticMethods.setAddTransactionAmount, which also
 * removes this fragment; cancel hands -1, which the forms ignore.
 */
public class CalculatorFragment extends Fragment {

    private TextView display;
    /** The number being typed, or the last result. */
    private String entry;
    private double accumulator;
    /** The pending operator, as the text of its button (plus, minus, times, divide), or null. */
    private String pendingOperator;
    /** True when the next digit starts a new number instead of extending entry. */
    private boolean startNewEntry;

    public CalculatorFragment() {
    }

    public static CalculatorFragment newInstance(String startingValue) {
        CalculatorFragment fragment = new CalculatorFragment();
        Bundle args = new Bundle();
        args.putString("start", startingValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.calculator_material, container, false);
        display = (TextView) v.findViewById(R.id.calc_display);

        entry = format(parse(getArguments().getString("start")));
        startNewEntry = true;
        display.setText(entry);

        int digitIds[] = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
                R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9};
        for (int id : digitIds)
            v.findViewById(id).setOnClickListener(digitListener);

        int operatorIds[] = {R.id.calc_add, R.id.calc_subtract, R.id.calc_multiply, R.id.calc_divide};
        for (int id : operatorIds)
            v.findViewById(id).setOnClickListener(operatorListener);

        v.findViewById(R.id.calc_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startNewEntry) {
                    entry = "0";
                    startNewEntry = false;
                }
                if (!entry.contains("."))
                    entry += ".";
                display.setText(entry);
            }
        });
        v.findViewById(R.id.calc_equals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResult();
            }
        });
        v.findViewById(R.id.calc_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
                display.setText(entry);
            }
        });
        v.findViewById(R.id.calc_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResult();
                Log.d("DW", "Calculator result: " + entry);
                StaticMethods.setAddTransactionAmount(getActivity().getSupportFragmentManager(), parse(entry));
            }
        });
        v.findViewById(R.id.calc_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StaticMethods.setAddTransactionAmount(getActivity().getSupportFragmentManager(), -1.0);
            }
        });

        return v;
    }

    private View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String digit = ((Button) v).getText().toString();
            if (startNewEntry || entry.equals("0")) {
                entry = digit;
                startNewEntry = false;
            } else {
                entry += digit;
            }
            display.setText(entry);
        }
    };

    private View.OnClickListener operatorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String operator = ((Button) v).getText().toString();
            // Two operators in a row: the later one replaces the earlier.
            if (!startNewEntry || pendingOperator == null) {
                if (pendingOperator == null)
                    accumulator = parse(entry);
                else if (!calculate())
                    return;
                entry = format(accumulator);
                display.setText(entry);
            }
            pendingOperator = operator;
            startNewEntry = true;
        }
    };

    /**
     * Applies the pending operator to the accumulator and the entry. With no number typed after
     * the operator, the operator is dropped ("5 + =" gives 5).
     */
    private void showResult() {
        if (pendingOperator == null)
            return;
        if (!startNewEntry && !calculate())
            return;
        entry = format(accumulator);
        pendingOperator = null;
        startNewEntry = true;
        display.setText(entry);
    }

    /**
     * accumulator = accumulator (pendingOperator) entry. A result that is not a number (division
     * by zero) clears the calculator, shows "Error" and returns false.
     */
    private boolean calculate() {
        double value = parse(entry);
        if (pendingOperator.equals("+"))
            accumulator += value;
        else if (pendingOperator.equals("\u2212"))
            accumulator -= value;
        else if (pendingOperator.equals("\u00d7"))
            accumulator *= value;
        else if (pendingOperator.equals("\u00f7"))
            accumulator /= value;

        if (Double.isNaN(accumulator) || Double.isInfinite(accumulator)) {
            clear();
            display.setText("Error");
            return false;
        }
        return true;
    }

    private void clear() {
        accumulator = 0;
        pendingOperator = null;
        entry = "0";
        startNewEntry = true;
    }

    /** A text that is not a number reads as 0. */
    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Rounds off binary noise (0.1 + 0.2 shows 0.3) and drops trailing zeros. */
    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
